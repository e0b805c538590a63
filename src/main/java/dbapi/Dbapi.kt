/*
 * Declares the contract for opening a database. An OpenHelperFactory turns a name and an
 * OpenHelperCallback into an OpenHelper, whose writable database is created or upgraded by that
 * callback at its version.
 */
package dbapi

import android.database.sqlite.SQLiteDatabase

interface OpenHelper {
    fun getWritableDatabase(): SQLiteDatabase
    fun close()
}

// Creates and upgrades a database's schema.
abstract class OpenHelperCallback(val version: Int) {
    abstract fun onCreate(db: SQLiteDatabase)
    /**
     * Upgrades do nothing unless a subclass overrides this.
     */
    open fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

class OpenHelperConfig(val name: String?, val callback: OpenHelperCallback)

fun interface OpenHelperFactory {
    fun createOpenHelper(configuration: OpenHelperConfig): OpenHelper
}
