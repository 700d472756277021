/*
 * Base for DAOs that reach the shared writable SQLite database through App.db and run a callback
 * inside a transaction.
 */
package jp.selsadex.kanjisenpai.db

import android.provider.BaseColumns
import androidx.sqlite.db.SupportSQLiteDatabase
import jp.selsadex.kanjisenpai.app.App

abstract class BaseDao : BaseColumns {

    companion object {
        /**
         * @return the current time in seconds since the unix epoch
         */
        fun currentTimeSeconds(): Long {
            // Integer division drops the fraction, so 1999 ms gives 1.
            return System.currentTimeMillis() / 1000
        }

        val clock = Clock

        fun now() = clock.now()
    }

    fun getAppComponent(): DaoProvider {
        return App.db
    }

    fun getWritableDatabase(): SupportSQLiteDatabase {
        return getAppComponent().getWritableDatabase()
    }

    /**
     * Commits only when the callback returns true; a false result or an exception rolls back,
     * because endTransaction in finally ends the transaction without the success mark.
     */
    protected fun runInTransaction(db_operation: (SupportSQLiteDatabase) -> Boolean): Boolean {
        var result = false

        val writableDatabase = getWritableDatabase()

        writableDatabase.beginTransaction()
        try {
            result = db_operation(writableDatabase)
            if (result) {
                writableDatabase.setTransactionSuccessful()
            }
        } finally {
            writableDatabase.endTransaction()
        }
        return result
    }

}
