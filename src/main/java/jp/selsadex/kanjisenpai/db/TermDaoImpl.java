/*
 * Reads and writes the rows of `sentence` through Room. Lookups by term, reading and a set of list
 * ids share one WHERE builder, byWordReadingAndLists: findSentences turns its rows into records,
 * and findSentenceId reduces them to one id through queryLong. Inserts go through a prepared
 * insertion adapter and list deletes through a shared statement, and each write runs in its own
 * transaction. Every read acquires a pooled RoomSQLiteQuery and releases it in a finally block
 * once the cursor is closed.
 */
package jp.selsadex.kanjisenpai.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO over the `sentence` table: the example sentences of the lists, with their text fields
 * stored packed.
 */
public final class TermDaoImpl implements TermDao {
  private final RoomDatabase __db;

  /**
   * Prepared once per DAO; each insert binds one TermRecord into the ten placeholders below, in
   * column order.
   */
  private final EntityInsertionAdapter<TermRecord> __insertionAdapterOfTermRecord;

  private final SharedSQLiteStatement __deleteForListQuery;

  public TermDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTermRecord = new EntityInsertionAdapter<TermRecord>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row that breaks a constraint fail the insert with an exception instead
        // of being skipped. The columns bqd and sqa receive the record's extra and flags.
        return "INSERT OR ABORT INTO `sentence` (`term`,`reading`,`listid`,`japanese`,`hiragana`,`translation`,`bqd`,`sqa`,`_id`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TermRecord value) {
        stmt.bindString(1, value.getTerm());
        stmt.bindString(2, value.getReading());
        stmt.bindLong(3, value.getListid());
        stmt.bindString(4, value.getJapanese());
        stmt.bindString(5, value.getHiragana());
        stmt.bindString(6, value.getTranslation());
        // Only extra, flags and timestamp may be bound as null; the other fields are always bound
        // as values.
        if (value.getExtra() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExtra());
        }
        if (value.getFlags() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFlags());
        }
        // nullif turns an id of 0 into NULL, so SQLite assigns a new row id; a nonzero id is
        // inserted as it is.
        stmt.bindLong(9, value.getId());
        if (value.getTimestamp() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getTimestamp());
        }
      }
    };
    // Compiled once and shared: deleteForList acquires it, binds the list id and hands it back
    // with release.
    this.__deleteForListQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM sentence WHERE listid=?";
      }
    };
  }

  @Override
  public int countByList(long listId) {
    // count(*) always yields one row, so queryLong returns the count here rather than its 0
    // fallback.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM sentence t where t.listid LIKE ?", 1);
    _statement.bindLong(1, listId);
    return (int) queryLong(_statement);
  }

  @Override
  public List<TermRecord> findSentences(String term, String reading, List<String> list) {
    // An empty list gives "listid IN ()", which SQLite accepts and which matches nothing, so the
    // result is then empty.
    final RoomSQLiteQuery _statement = byWordReadingAndLists("SELECT * FROM sentence t where ", term, reading, list);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by name once, before the loop; a missing column throws, so the SELECT
      // must keep all ten.
      final int _cursorIndexOfTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "term");
      final int _cursorIndexOfReading = CursorUtil.getColumnIndexOrThrow(_cursor, "reading");
      final int _cursorIndexOfListid = CursorUtil.getColumnIndexOrThrow(_cursor, "listid");
      final int _cursorIndexOfJapanese = CursorUtil.getColumnIndexOrThrow(_cursor, "japanese");
      final int _cursorIndexOfHiragana = CursorUtil.getColumnIndexOrThrow(_cursor, "hiragana");
      final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "bqd");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "sqa");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<TermRecord> _result = new ArrayList<TermRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Constructor order is id, timestamp (NULL read as 0), term, reading, listid, japanese,
        // hiragana, translation, then extra from bqd and flags from sqa.
        _result.add(new TermRecord(_cursor.getLong(_cursorIndexOfId),
            _cursor.isNull(_cursorIndexOfTimestamp) ? 0 : _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.getString(_cursorIndexOfTerm), _cursor.getString(_cursorIndexOfReading),
            _cursor.getLong(_cursorIndexOfListid), _cursor.getString(_cursorIndexOfJapanese),
            _cursor.getString(_cursorIndexOfHiragana), _cursor.getString(_cursorIndexOfTranslation),
            _cursor.getString(_cursorIndexOfExtra), _cursor.getString(_cursorIndexOfFlags)));
      }
      return _result;
    } finally {
      // Also runs when mapping throws, so the cursor is closed and the pooled statement is
      // returned in every case.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long findSentenceId(String term, String reading, List<String> list) {
    // 0 when no row matches; with several matches, the id of whichever row SQLite returns first.
    return queryLong(byWordReadingAndLists("SELECT t._id FROM sentence t where ", term, reading, list));
  }

  @Override
  public long insertSentence(TermRecord term) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The new row id. A constraint conflict throws, and the transaction rolls back because it is
      // never marked successful.
      long _result = __insertionAdapterOfTermRecord.insertAndReturnId(term);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteForList(long listId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteForListQuery.acquire();
    _stmt.bindLong(1, listId);
    __db.beginTransaction();
    try {
      // Number of rows removed; 0 when the list has no sentences.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __deleteForListQuery.release(_stmt);
    }
  }

  /**
   * The select followed by "t.term=? AND t.reading=? AND t.listid IN (?,...)", bound.
   */
  private static RoomSQLiteQuery byWordReadingAndLists(String select, String term, String reading, List<String> list) {
    // Example: the list ["3", "7"] gives "... t.term=? AND t.reading=? AND t.listid IN (?,?)" with
    // four arguments: term, reading, "3" and "7".
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(select);
    _stringBuilder.append("t.term=? AND t.reading=? AND t.listid IN (");
    StringUtil.appendPlaceholders(_stringBuilder, list.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 2 + list.size());
    _statement.bindString(1, term);
    _statement.bindString(2, reading);
    int _argIndex = 3;
    for (String _item : list) {
      _statement.bindString(_argIndex++, _item);
    }
    return _statement;
  }

  private long queryLong(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // First column of the first row, or 0 when there is none. The statement is released here, so
      // each call needs a freshly acquired one.
      return _cursor.moveToFirst() ? _cursor.getLong(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
