/*
 * Stores queued requests in one SQLite table, one row per request. Each row keeps the request's
 * priority ordinal and creation time in their own columns, and the whole request as JSON. insert,
 * count, first and delete are synchronized on the single instance, so concurrent callers do not
 * interleave. first picks the next row by priority, then age, then id, and reads its JSON back
 * through the same Moshi adapter that wrote it.
 */
package com.drabeza.faster.sdk.services.queue

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi

/**
 * The SQLite table of queued requests, each kept as JSON with its priority and creation time
 */
class RequestQueueDbService private constructor(context: Context, moshi: Moshi) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * A queued row; request is null when its JSON can no longer be read
     */
    class Row(val id: Long, val request: Request?)

    private val requestJsonAdapter = moshi.adapter(Request::class.java)

    init {
        Log.config("Service loaded: Request queue database")
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The priority column holds RequestPriority's ordinal, 0 for ESSENTIAL up to 3 for LOW, so
        // ascending order comes out most urgent first; created_at is epoch milliseconds.
        db.execSQL("CREATE TABLE $TABLE ($ID INTEGER PRIMARY KEY AUTOINCREMENT, $PRIORITY INTEGER NOT NULL, $CREATED_AT INTEGER NOT NULL, $JSON TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized fun insert(request: Request) {
        writableDatabase.insert(TABLE, null, ContentValues().apply {
            // The ordinal is stored, not the name, so reordering RequestPriority's constants would
            // change how stored rows sort.
            put(PRIORITY, request.priority.ordinal)
            put(CREATED_AT, request.createdAt.time)
            put(JSON, requestJsonAdapter.toJson(request))
        })
    }

    /**
     * Counts the rows without reading their JSON.
     */
    @Synchronized fun count(): Long = DatabaseUtils.queryNumEntries(readableDatabase, TABLE)

    /**
     * The most urgent priority first (the lowest ordinal), the oldest first within it
     */
    @Synchronized fun first(): Row? =
        readableDatabase.query(TABLE, arrayOf(ID, JSON), null, null, null, null, "$PRIORITY, $CREATED_AT, $ID", "1").use {
            // The order clause and limit "1" return at most one row: priority ascending, then the
            // oldest created_at, with id breaking ties. use closes the cursor even if parsing
            // throws.
            if (it.moveToFirst()) Row(it.getLong(0), requestJsonAdapter.fromJson(it.getString(1))) else null
        }

    @Synchronized fun delete(id: Long) {
        // Deleting an id that is already gone leaves the table unchanged.
        writableDatabase.delete(TABLE, "$ID = ?", arrayOf(id.toString()))
    }

    companion object {
        private const val DATABASE_NAME = "faster_requests.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE = "requests"
        private const val ID = "id"
        private const val PRIORITY = "priority"
        private const val CREATED_AT = "created_at"
        private const val JSON = "json"

        private var instance: RequestQueueDbService? = null

        @Synchronized fun getInstance(context: Context, moshi: Moshi): RequestQueueDbService {
            // The application context is preferred so the single helper does not keep a
            // shorter-lived context; moshi is used only on the first call.
            instance = instance ?: RequestQueueDbService(context.applicationContext ?: context, moshi)
            return instance!!
        }
    }
}
