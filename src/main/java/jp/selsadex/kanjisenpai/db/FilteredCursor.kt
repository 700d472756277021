/*
 * Filters a cursor once, at construction: rows holds the wrapped cursor's positions that passed,
 * in order, and every move maps a filtered position onto them, so rows changed later are not
 * filtered again.
 */
package jp.selsadex.kanjisenpai.db

import android.database.Cursor
import android.database.CursorWrapper

/**
 * Shows only the rows of the cursor that the predicate accepts; the predicate reads the wrapped
 * cursor at the row being checked.
 */
class FilteredCursor(private val cursor: Cursor, predicate: FilterPredicate) : CursorWrapper(cursor) {
    interface FilterPredicate {
        fun accept(): Boolean
    }

    private val rows = ArrayList<Int>()
    private var position = -1

    init {
        if (cursor.moveToFirst()) {
            do {
                if (predicate.accept()) rows.add(cursor.position)
            } while (cursor.moveToNext())
        }
    }

    override fun getCount() = rows.size

    override fun getPosition() = position

    override fun moveToPosition(position: Int): Boolean {
        // Positions run from -1, before the first, to rows.size, after the last; with rows [0, 3,
        // 5], moveToPosition(7) sets 3 and returns false, and moveToNext from there stays at 3.
        this.position = position.coerceIn(-1, rows.size)
        return this.position in rows.indices && cursor.moveToPosition(rows[this.position])
    }

    override fun move(offset: Int) = moveToPosition(position + offset)

    override fun moveToFirst() = moveToPosition(0)

    override fun moveToLast() = moveToPosition(rows.size - 1)

    override fun moveToNext() = moveToPosition(position + 1)

    override fun moveToPrevious() = moveToPosition(position - 1)

    override fun isFirst() = rows.isNotEmpty() && position == 0

    override fun isLast() = rows.isNotEmpty() && position == rows.size - 1

    /**
     * An empty filter is both before the first and after the last, whatever the position.
     */
    override fun isBeforeFirst() = rows.isEmpty() || position < 0

    override fun isAfterLast() = rows.isEmpty() || position >= rows.size
}
