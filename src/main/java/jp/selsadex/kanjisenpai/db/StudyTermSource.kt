/*
 * Hands out terms from every list marked as studying, taking one term from each list in turn. The
 * constructor opens one cursor per list and keeps only non-empty ones. Each call to nextTerm reads
 * the current cursor through readTerm, tags the term with its list and advances. Exhausted cursors
 * are closed and dropped, so results alternate between lists until all are used up. Callers pull
 * terms until they get null, then call release.
 */
package jp.selsadex.kanjisenpai.db

import android.database.Cursor
import java.util.HashMap
import java.util.LinkedList
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger

class StudyTermSource : TermSource {
    companion object {
        fun readTerm(cursor: Cursor): Term {
            val id = cursor.getLong(cursor.getColumnIndex("termid"))
            val term = App.db.termRepository.getTermById(id)
            val extraFlags = cursor.getString(cursor.getColumnIndex("extra"))
            term.studyFlags = extraFlags ?: ""
            // Reading a term marks it added to that list, so it is handed out once.
            App.db.studyListTable.setTermAdded(cursor.getLong(cursor.getColumnIndex("listid")), id)
            return term
        }
    }

    /**
     * Position in studyListCursor of the cursor to read next; it wraps back to 0.
     */
    private var currStudyListCursor = 0
    private val studyListCursor = LinkedList<Cursor>()
    /**
     * Lets nextTerm set each term's source to the list its cursor came from.
     */
    private val cursorLists = HashMap<Cursor, StudyList>()

    init {
        val studyLists = App.db.studyListTable
        val studyListList = studyLists.getListsByStudying(true)
        FileLogger.instance.logInfo("TermSource", "[RR] Studying lists: " + studyListList)
        for (studyList in studyListList) {
            val cursor = studyLists.queryTerms(studyList.id, true)
            // A cursor is kept only when it sits on a row, so nextTerm can read without moving it
            // first.
            if (cursor.moveToFirst()) {
                FileLogger.instance.logInfo("TermSource", "[RR] Adding term from list: $studyList")
                studyListCursor.add(cursor)
                cursorLists[cursor] = studyList
            } else {
                cursor.close()
            }
        }
    }

    override fun nextTerm(): Term? {
        if (studyListCursor.size == 0) return null
        val cursor = studyListCursor[currStudyListCursor]
        if (cursor.isClosed) return null

        val term = readTerm(cursor)
        term.source = cursorLists[cursor]
        // Removing a spent cursor shifts the later ones down, so the index already points at the
        // next list. Example: with cursors A, B, C and index 1, when B runs out it is removed and
        // index 1 now means C.
        if (!cursor.moveToNext()) {
            studyListCursor.remove(cursor)
            cursor.close()
        } else {
            currStudyListCursor++
        }
        if (currStudyListCursor >= studyListCursor.size) currStudyListCursor = 0
        return term
    }

    /**
     * Spent cursors were already closed in nextTerm, so only those still holding rows are closed
     * here.
     */
    override fun release() {
        for (cursor in studyListCursor) {
            cursor.close()
        }
    }
}
