package jp.selsadex.kanjisenpai.db

import android.database.Cursor
import java.util.LinkedList
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App

/**
 * Hands out the new terms of the lists being studied one list after the other: all of the first
 * list's terms, then the next list's.
 */
class FifoTermSource : TermSource {
    /**
     * Each queued cursor sits on a row not yet handed out; a finished cursor is removed and
     * closed.
     */
    private val cursors = LinkedList<Pair<Cursor, StudyList>>()

    init {
        val studyLists = App.db.studyListTable
        for (studyList in studyLists.getListsByStudying(true)) {
            val cursor = studyLists.queryTerms(studyList.id, true)
            // An empty list's cursor is closed at once and never queued.
            if (cursor.moveToFirst()) cursors.add(Pair(cursor, studyList)) else cursor.close()
        }
    }

    override fun nextTerm(): Term? {
        val (cursor, studyList) = cursors.peekFirst() ?: return null
        val term = StudyTermSource.readTerm(cursor)
        term.source = studyList
        if (!cursor.moveToNext()) {
            cursors.removeFirst()
            cursor.close()
        }
        return term
    }

    override fun release() {
        // Closes only the cursors still queued; drained ones were closed in nextTerm.
        for ((cursor, _) in cursors) cursor.close()
    }
}
