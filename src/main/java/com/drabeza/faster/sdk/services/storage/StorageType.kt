package com.drabeza.faster.sdk.services.storage

/**
 * SHARED and INTERNAL live in the app's private files; EXTERNAL in its external files, which
 * outlive a cleared internal store.
 */
enum class StorageType {
    SHARED,
    INTERNAL,
    EXTERNAL
}
