// Stand-in for the host SDK's database: one SQLite database of the current application context.
// It creates the host's attachments table and the tables whose schemas the plug-ins ship.
package ai.belmetor.library.internal.storage.cache.db

import ai.belmetor.library.Belmetor
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseManager private constructor() {
    private var context: Context? = null
    private var helper: SQLiteOpenHelper? = null

    @Synchronized
    fun openDatabase(): BelmetorDatabase {
        val current = checkNotNull(Belmetor.getApplicationContext()) { "No application context" }
        if (current !== context) {
            context = current
            helper = object : SQLiteOpenHelper(current, "belmetor.db", null, 1) {
                override fun onCreate(db: SQLiteDatabase) {
                    db.execSQL(
                        "CREATE TABLE attachments (session_id TEXT, name TEXT, local_path TEXT, type TEXT, " +
                            "duration TEXT, file_type TEXT)",
                    )
                    PLUGIN_SCHEMAS.forEach { db.execSQL(javaClass.getResource("/$it")!!.readText()) }
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }
        }
        return BelmetorDatabase(helper!!.writableDatabase)
    }

    companion object {
        private val PLUGIN_SCHEMAS = listOf("ndk_crashes_table.sql")
        private val instance = DatabaseManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class BelmetorDatabase(private val db: SQLiteDatabase) {
    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
    ): Cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)

    fun insert(table: String, values: ContentValues) = db.insert(table, null, values)

    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues) =
        db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?) =
        db.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?) = db.delete(table, whereClause, whereArgs)
}
