/*
 * Opens the React Native AsyncStorage SQLite file RKStorage and returns the JSON text stored under
 * the key current, parsed as a JSONObject.
 */
package pmd.gov.pakistanweather.widget

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Reads what the JavaScript app keeps with React Native's AsyncStorage from that library's database.
 */
object AsyncStorage {
    fun fetchCurrent(context: Context): JSONObject {
        // Version 1 matches what storeCurrent writes in the tests, so an existing file is opened
        // as it is and onCreate runs only for a new file.
        val helper = object : SQLiteOpenHelper(context, "RKStorage", null, 1) {
            // The library's own table, so that it can use a file made here.
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // The use blocks close the cursor and the database even on the early return or when
        // parsing throws.
        helper.readableDatabase.use { db ->
            db.rawQuery("SELECT value FROM catalystLocalStorage WHERE key = ?", arrayOf("current")).use { cursor ->
                // Nothing stored yet parses as empty input, a JSONException for the caller.
                return JSONObject(if (cursor.moveToFirst()) cursor.getString(0) else "")
            }
        }
    }
}
