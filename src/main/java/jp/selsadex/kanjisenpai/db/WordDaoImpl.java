/*
 * Reads and writes the rows of `term` through Room. The insert and update adapters share
 * bindColumns, so both take the five columns in one order, and the update adds the id again for
 * its WHERE. Every read passes through query, which turns the rows into a Term array; the
 * single-row lookups keep its first element or return null.
 */
package jp.selsadex.kanjisenpai.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import jp.selsadex.kanjisenpai.Term;

/**
 * Room DAO over the `term` table. Terms are read without their meanings and types.
 */
public final class WordDaoImpl implements WordDao {
  /**
   * One zero-length array, shared by every Term built here and passed for both of its array
   * arguments.
   */
  private static final String[] NONE = new String[0];

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Term> __insertionAdapterOfTerm;

  private final EntityDeletionOrUpdateAdapter<Term> __updateAdapterOfTerm;

  public WordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTerm = new EntityInsertionAdapter<Term>(__db) {
      @Override
      public String createQuery() {
        // nullif lets a Term with id 0 get a new row id from SQLite.
        return "INSERT OR IGNORE INTO `term` (`term`,`reading`,`common`,`_id`,`timestamp`) VALUES (?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Term value) {
        bindColumns(stmt, value);
      }
    };
    this.__updateAdapterOfTerm = new EntityDeletionOrUpdateAdapter<Term>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT by _id: a constraint conflict throws, and 0 rows change when no row has
        // the id.
        return "UPDATE OR ABORT `term` SET `term` = ?,`reading` = ?,`common` = ?,`_id` = ?,`timestamp` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Term value) {
        bindColumns(stmt, value);
        stmt.bindLong(6, value.getId());
      }
    };
  }

  private static void bindColumns(SupportSQLiteStatement stmt, Term value) {
    stmt.bindString(1, value.getWord());
    stmt.bindString(2, value.getReading());
    // The boolean common is stored as 1 or 0 and read back as true for any nonzero value.
    stmt.bindLong(3, value.getCommon() ? 1 : 0);
    // On update this writes the row's own id back, since the WHERE matches the same value.
    stmt.bindLong(4, value.getId());
    if (value.getTimestamp() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindLong(5, value.getTimestamp());
    }
  }

  @Override
  public Term findById(long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM term WHERE _id=?", 1);
    _statement.bindLong(1, id);
    final Term[] _result = query(_statement);
    // Null when no term has this id.
    return _result.length == 0 ? null : _result[0];
  }

  @Override
  public Term get(String word, String reading) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM term WHERE term=? AND reading=?", 2);
    _statement.bindString(1, word);
    _statement.bindString(2, reading);
    final Term[] _result = query(_statement);
    // The first row for the pair, or null when none is stored.
    return _result.length == 0 ? null : _result[0];
  }

  @Override
  public long insert(Term term) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The new row id, or -1 when the row was ignored.
      long _result = __insertionAdapterOfTerm.insertAndReturnId(term);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Term term) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = __updateAdapterOfTerm.handle(term);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Term[] findRandom(int count) {
    // Fewer rows than count come back when the table is smaller, and each call orders the table
    // anew.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM term ORDER BY RANDOM() LIMIT ?", 1);
    _statement.bindLong(1, count);
    return query(_statement);
  }

  @Override
  public Term[] findByWordLike(String pattern, int count) {
    // The pattern is used as given, so the caller adds any % or _ wildcards; for example "%x%"
    // matches every term that contains x.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM term WHERE term LIKE ? ORDER BY RANDOM() LIMIT ?", 2);
    _statement.bindString(1, pattern);
    _statement.bindLong(2, count);
    return query(_statement);
  }

  private Term[] query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWord = CursorUtil.getColumnIndexOrThrow(_cursor, "term");
      final int _cursorIndexOfReading = CursorUtil.getColumnIndexOrThrow(_cursor, "reading");
      final int _cursorIndexOfCommon = CursorUtil.getColumnIndexOrThrow(_cursor, "common");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // Sized to the row count and filled in cursor order, so its length equals the number of
      // rows.
      final Term[] _result = new Term[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        // A NULL timestamp becomes 0.
        _result[_index++] = new Term(_cursor.getLong(_cursorIndexOfId),
            _cursor.isNull(_cursorIndexOfTimestamp) ? 0 : _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.getString(_cursorIndexOfWord), _cursor.getString(_cursorIndexOfReading),
            NONE, NONE, _cursor.getInt(_cursorIndexOfCommon) != 0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
