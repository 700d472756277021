package jp.selsadex.kanjisenpai.android

import android.content.Context
import android.database.Cursor
import androidx.loader.content.AsyncTaskLoader

/**
 * Caches the last Cursor it delivered and closes each cursor that is replaced, cancelled or left
 * after a reset. Subclasses supply the background query.
 */
abstract class TermCursorLoader(context: Context) : AsyncTaskLoader<Cursor>(context) {
    private var cursor: Cursor? = null

    override fun deliverResult(newCursor: Cursor?) {
        // After a reset no one will read the cursor, so it is closed at once.
        if (isReset) {
            newCursor?.close()
            return
        }
        val oldCursor = cursor
        cursor = newCursor

        if (isStarted) {
            super.deliverResult(newCursor)
        }

        // The old cursor is closed only after the new one is delivered, and never when the same
        // cursor is delivered again.
        if (oldCursor != null && oldCursor !== newCursor && !oldCursor.isClosed) {
            oldCursor.close()
        }
    }

    override fun onCanceled(cursor: Cursor?) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close()
        }
    }

    override fun onReset() {
        super.onReset()
        onStopLoading()
        if (cursor != null && !cursor!!.isClosed) {
            cursor!!.close()
        }
        cursor = null
    }

    override fun onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor)
        }
        // A cached cursor is shown at once, and a new load runs only when content changed or
        // nothing is cached.
        if (takeContentChanged() || cursor == null) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }
}
