/*
 * Caches strings by key in SQLite. CacheDb creates the single key_value table when the database is
 * first created and hands out one KeyValueDao. The DAO inserts or replaces a value together with
 * its time and reads both back by key.
 */
package com.calravel.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's cache database: a key-value table with the time each value was stored. */
class CacheDb(context: Context) : SQLiteOpenHelper(context, "cache.db", null, 1) {
    private val keyValueDao = KeyValueDao(this)

    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE key_value (key TEXT PRIMARY KEY, value TEXT NOT NULL, time INTEGER NOT NULL)")

    /**
     * The database opens at version 1, and this body migrates nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun keyValueDao() = keyValueDao
}

class KeyValueDao(private val db: SQLiteOpenHelper) {
    class Entry(val value: String, val time: Long)

    /**
     * key is the primary key, so putting an existing key replaces its value and time instead of
     * failing.
     */
    fun put(key: String, value: String, time: Long) = db.writableDatabase.execSQL(
        "INSERT OR REPLACE INTO key_value (key, value, time) VALUES (?, ?, ?)", arrayOf<Any>(key, value, time)
    )

    fun get(key: String): Entry? =
        db.readableDatabase.rawQuery("SELECT value, time FROM key_value WHERE key = ?", arrayOf(key)).use {
            /**
             * Returns null when the key was never stored; use closes the cursor in both cases.
             */
            if (it.moveToFirst()) Entry(it.getString(0), it.getLong(1)) else null
        }
}
