/*
 * Adapts SQLiteOpenHelper to OpenHelper. It opens at the callback's version and hands schema
 * creation and upgrades to that OpenHelperCallback.
 */
package dbimpl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import dbapi.OpenHelper
import dbapi.OpenHelperCallback
import java.io.File

// A SQLiteOpenHelper whose file lies in the no-backup directory when useNoBackupDirectory is set.
class NoBackupOpenHelper(
    context: Context,
    name: String,
    private val callback: OpenHelperCallback,
    useNoBackupDirectory: Boolean,
    allowDataLossOnRecovery: Boolean,
) : SQLiteOpenHelper(
    context,
    if (useNoBackupDirectory) File(context.noBackupFilesDir, name).path else name,
    null,
    callback.version,
), OpenHelper {
    /**
     * With useNoBackupDirectory the file path is noBackupFilesDir/name, a directory Android's auto
     * backup skips. Otherwise the bare name opens in the default database directory.
     */
    override fun onCreate(db: SQLiteDatabase) = callback.onCreate(db)

    /**
     * SQLiteOpenHelper calls this when the stored version is lower than callback.version.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
        callback.onUpgrade(db, oldVersion, newVersion)
}
