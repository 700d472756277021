/*
 * Reads and writes the rows of `translation` through Room. The insert and update adapters share
 * bindColumns, so both statements take the same seven values in the same order, and the update
 * adds the id once more as its WHERE argument. Both reads go through query, which maps every row
 * to a Translation; findByTypeTermIdLang keeps only the first. Each write runs in its own
 * transaction.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO over the `translation` table: meanings of terms (type "me") and kanji (type "ka").
 */
public final class TranslationDaoImpl implements TranslationDao {
  private final RoomDatabase __db;

  /**
   * OR IGNORE: a row that breaks a unique constraint is not written, and insertAndReturnId then
   * gives -1 instead of throwing.
   */
  private final EntityInsertionAdapter<Translation> __insertionAdapterOfTranslation;

  /**
   * Matches the row by _id; handle returns how many rows changed, which is 0 when no row has that
   * id.
   */
  private final EntityDeletionOrUpdateAdapter<Translation> __updateAdapterOfTranslation;

  public TranslationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTranslation = new EntityInsertionAdapter<Translation>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `translation` (`type`,`oid`,`lang`,`translation`,`extra`,`_id`,`timestamp`) VALUES (?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Translation value) {
        bindColumns(stmt, value);
      }
    };
    this.__updateAdapterOfTranslation = new EntityDeletionOrUpdateAdapter<Translation>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `translation` SET `type` = ?,`oid` = ?,`lang` = ?,`translation` = ?,`extra` = ?,`_id` = ?,`timestamp` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Translation value) {
        bindColumns(stmt, value);
        stmt.bindLong(8, value.getId());
      }
    };
  }

  /**
   * Fills placeholders 1 to 7 in column order. oid receives the term id, and only extra and
   * timestamp may be bound as null.
   */
  private static void bindColumns(SupportSQLiteStatement stmt, Translation value) {
    stmt.bindString(1, value.getType());
    stmt.bindLong(2, value.getTermId());
    stmt.bindString(3, value.getLang());
    stmt.bindString(4, value.getTranslation());
    if (value.getExtra() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getExtra());
    }
    // On insert, nullif turns 0 into NULL so SQLite assigns an id. On update the same id is
    // written back to the row it matched.
    stmt.bindLong(6, value.getId());
    if (value.getTimestamp() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindLong(7, value.getTimestamp());
    }
  }

  @Override
  public long insert(Translation translation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The new row id, or -1 when the insert was ignored.
      long _result = __insertionAdapterOfTranslation.insertAndReturnId(translation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Translation translation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Rows changed; 0 when no row has the translation's id.
      int _total = __updateAdapterOfTranslation.handle(translation);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Translation> listByTypeAndTermId(String type, long termId) {
    // Every language stored for this type and id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM translation WHERE type=? AND oid=?", 2);
    _statement.bindString(1, type);
    _statement.bindLong(2, termId);
    return query(_statement);
  }

  @Override
  public Translation findByTypeTermIdLang(String type, long termId, String lang) {
    // Several rows may share type, id and language. Only the first row returned is used, and null
    // is returned when there is none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM translation WHERE type=? AND oid=? AND lang=?", 3);
    _statement.bindString(1, type);
    _statement.bindLong(2, termId);
    _statement.bindString(3, lang);
    final List<Translation> _result = query(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  private List<Translation> query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfOid = CursorUtil.getColumnIndexOrThrow(_cursor, "oid");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      // NULL timestamps are read as 0; extra may come back null.
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<Translation> _result = new ArrayList<Translation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Constructor order is id, timestamp, type, oid as the term id, lang, translation and
        // extra.
        final Translation _item = new Translation(_cursor.getLong(_cursorIndexOfId),
            _cursor.isNull(_cursorIndexOfTimestamp) ? 0 : _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.getString(_cursorIndexOfType), _cursor.getLong(_cursorIndexOfOid),
            _cursor.getString(_cursorIndexOfLang), _cursor.getString(_cursorIndexOfTranslation),
            _cursor.getString(_cursorIndexOfExtra));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
