/*
 * Whether the app is in the foreground or the background.
 */
package com.drabeza.faster.sdk.services.lifecycle

enum class LifecycleState {
    FOREGROUND,
    BACKGROUND
}
