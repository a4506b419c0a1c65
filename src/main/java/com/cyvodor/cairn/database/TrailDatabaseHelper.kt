package com.cyvodor.cairn.database

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.util.Log
import com.cyvodor.cairn.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import org.sqlite.database.sqlite.SQLiteDatabase
import org.sqlite.database.sqlite.SQLiteException
import org.sqlite.database.sqlite.SQLiteOpenHelper

/**
 * TrailDatabaseHelper manages the trail database. The database is stored in /assets and is
 * copied when it is missing or older than the asset version.
 */
class TrailDatabaseHelper @Throws(IOException::class) constructor(private val mycontext: Context) :
        SQLiteOpenHelper(mycontext, DB_NAME, null, 1) {
    var myDataBase: SQLiteDatabase? = null

    private var DBPATH: String = ""

    /**
     * Runs on construction: the asset copy happens before opening so that the file opened
     * read-only is current.
     */
    init {
        DBPATH = mycontext.getDatabasePath(DB_NAME).path
        Log.i("TrailDatabasehelper", "DBPATH=$DBPATH")
            Log.i("TrailDBHelper", "TODO: Record the timestamp of trails.db so we know if we need to re-copy")
            if (!databaseValid()) {
                println("Database doesn't exist or is invalid for some reason. Need to copy it.")
                createdatabase()
            }
            opendatabase()
    }

    override fun onCreate(db: SQLiteDatabase) {}
    /**
     * Intentionally empty; the schema comes from the copied asset file, not from SQLiteOpenHelper.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    @Throws(IOException::class)
    fun createdatabase() {
        copydatabase()
    }

    /**
     * Not implemented; always returns null.
     */
    fun query(table: String,
              columns: Array<String>,
              selection: String,
              selectionArgs: Array<String>,
              groupBy: String,
              having: String,
              orderBy: String): Cursor? {
        return null
    }

    /**
     * Returns TRUE if the database is installed and matches the asset version number.
     */
    private fun databaseValid(): Boolean {
        var checkdb = false
        try {
            val myPath = DBPATH
            val dbfile = File(myPath)
            checkdb = dbfile.exists()
        } catch (e: SQLiteException) {
            println("Database doesn't exist")
        }
        if (checkdb) {
            val installedVersion = getInstalledVersion(mycontext)
            val assetVersion = getAssetVersion()
            // Only a newer asset forces a copy; an equal or older asset keeps the installed file.
            if (assetVersion > installedVersion)
                return false
        }
        return checkdb
    }

    /**
     * Transfer database from assets to the on-system database storage.
     */
    @Throws(IOException::class)
    private fun copydatabase() {
        // Overwrites any existing file at DBPATH.
        val myinput = mycontext.assets.open(DB_NAME)
        val myPath = DBPATH
        Log.i("TrailDBHelper", "copy db to $myPath")
        val myoutput: OutputStream = FileOutputStream(myPath)
        val buffer = ByteArray(1024)
        var length: Int
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        while (myinput.read(buffer).also { length = it } > 0) {
            myoutput.write(buffer, 0, length)
        }
        myoutput.flush()
        myoutput.close()
        myinput.close()
        // Save version info
        val version = getAssetVersion()
        setInstalledVersion(mycontext, version)
    }

    /**
     * Open the asset database via sqlite pointer for queries.
     */
    @Throws(SQLException::class)
    fun opendatabase() {
        val myPath = DBPATH
        try {
            // Opened read-only, so all writes to this database fail.
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            Log.i("TrailDBHelper", "open db at $myPath")
        } catch (sqle: SQLException) {
            val exc = "SQL exception:$sqle"
            println(exc)
            // Rethrown after logging so the constructor fails rather than leaving myDataBase null.
            throw sqle
        }
    }

    @Synchronized
    override fun close() {
        // Closes the directly opened database as well as any opened by the parent helper.
        if (myDataBase != null) myDataBase!!.close()
        super.close()
    }

    companion object {
        private const val DB_NAME = "trails.sqlite"
        private const val TRAIL_DB_SETTINGS_KEY = "TRAIL_DB_SETTINGS"
        private const val VERSION_KEY = "VERSION"

        /**
         * Returns 0 or greater indicating the version code of the current trail database.
         */
        private fun getInstalledVersion(context: Context): Int {
            val prefs: SharedPreferences = context.getSharedPreferences(TRAIL_DB_SETTINGS_KEY, Context.MODE_PRIVATE);
            // Defaults to 0 when nothing is stored, so any positive asset version forces the first
            // copy.
            return prefs.getInt(VERSION_KEY, 0);
        }

        /**
         * Sets the version code of the trail database.
         */
        private fun setInstalledVersion(context: Context, version: Int) {
            val preferences = context.getSharedPreferences(TRAIL_DB_SETTINGS_KEY, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putInt(VERSION_KEY, version)
            // apply writes asynchronously; a crash right after can lose the value and cause a
            // harmless re-copy.
            editor.apply()
        }
    }

    /**
     * Returns 0 or greater indicating the version code of the checked-in trail database.
     */
    private fun getAssetVersion(): Int {
        val r = mycontext.resources
        return r.getInteger(R.integer.embedded_traildb_version)
    }
}
