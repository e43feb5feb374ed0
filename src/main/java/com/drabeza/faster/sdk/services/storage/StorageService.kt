/*
 * Gives three key-value stores, each a HashMap held in memory and written whole to its own file
 * with Java serialization. Each store loads its file once, when the single StorageService is
 * built, and rewrites the file after every put or remove while holding that store's lock. EXTERNAL
 * uses the app's external files directory and falls back to the internal files directory when
 * there is none.
 */
package com.drabeza.faster.sdk.services.storage

import android.content.Context
import com.drabeza.faster.sdk.util.Log
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Gives the key-value store of each [StorageType]
 */
class StorageService private constructor(context: Context) {

    /**
     * SHARED and INTERNAL use the same file name in different directories, so they don't overwrite
     * each other; the EXTERNAL file has its own prefix, so it stays separate even after the
     * fallback to filesDir.
     */
    private val stores = mapOf(
        StorageType.SHARED to Storage(File(context.getDir("faster", Context.MODE_PRIVATE), STORE_FILE)),
        StorageType.INTERNAL to Storage(File(context.filesDir, STORE_FILE)),
        StorageType.EXTERNAL to Storage(File(context.getExternalFilesDir(null) ?: context.filesDir, "external_$STORE_FILE"))
    )

    init {
        Log.config("Service loaded: Storage")
    }

    fun take(type: StorageType): Storage = stores.getValue(type)

    /**
     * Strings and numbers by key, written through to its file on every change
     */
    class Storage(private val file: File) {

        private val values: HashMap<String, Any> = load()

        // The cast is unchecked: asking for the wrong type fails only where the result is used,
        // with a ClassCastException.
        @Suppress("UNCHECKED_CAST")
        @Synchronized fun <T> get(key: String): T? = values[key] as T?

        @Synchronized fun put(key: String, value: Any) {
            values[key] = value
            save()
        }

        @Synchronized fun remove(key: String) {
            values.remove(key)
            save()
        }

        @Suppress("UNCHECKED_CAST")
        private fun load(): HashMap<String, Any> = try {
            // Any read or cast failure, including a missing file, falls through to the empty map
            // below.
            ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, Any> }
        } catch (e: Exception) {
            // A missing or unreadable file is an empty store.
            HashMap()
        }

        private fun save() {
            // Creates the directory first so the write does not fail because the directory is
            // missing.
            file.parentFile?.mkdirs()
            // The whole map is rewritten on every change, so each value must be Serializable or
            // writeObject throws.
            ObjectOutputStream(file.outputStream()).use { it.writeObject(values) }
        }
    }

    companion object {
        private const val STORE_FILE = "faster.store"

        private var instance: StorageService? = null

        @Synchronized fun getInstance(context: Context): StorageService {
            // The application context is preferred, so the single instance does not keep an
            // Activity alive.
            instance = instance ?: StorageService(context.applicationContext ?: context)
            return instance!!
        }
    }
}
