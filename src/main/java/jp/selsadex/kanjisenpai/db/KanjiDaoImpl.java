/*
 * Writes and reads rows of the `kanji` table for KanjiDao. insert binds each field of a Kanji to
 * one statement that skips a kanji whose text is already stored, by the unique index on `kanji`;
 * findKanji reads the matching row back into a Kanji. The stroke path list goes through the
 * codec's join on write and its split on read.
 */
package jp.selsadex.kanjisenpai.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import jp.selsadex.kanjisenpai.Kanji;

/**
 * Room DAO over the `kanji` table. The stroke paths are stored "#"-joined.
 */
public final class KanjiDaoImpl implements KanjiDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Kanji> __insertionAdapterOfKanji;

  private final HashListCodec __hashListCodec = new HashListCodec();

  public KanjiDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKanji = new EntityInsertionAdapter<Kanji>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns the id 0 of a row never stored into NULL, so SQLite picks the next
        // id; a Kanji with id 42 is stored as 42, and OR IGNORE skips it when that id or its kanji
        // text is taken.
        return "INSERT OR IGNORE INTO `kanji` (`kanji`,`onyomi`,`kunyomi`,`fourcorner`,`frequency`,`tags`,`similar`,`svgpath`,`grade`,`jlpt`,`strokecount`,`_id`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Kanji value) {
        stmt.bindString(1, value.getKanji());
        stmt.bindString(2, value.getOnYomi());
        stmt.bindString(3, value.getKunYomi());
        stmt.bindString(4, value.getFourCorner());
        stmt.bindLong(5, value.getFrequency());
        stmt.bindString(6, value.getTags());
        stmt.bindString(7, value.getSimilar());
        stmt.bindString(8, __hashListCodec.joinList(value.getSvgPath()));
        stmt.bindLong(9, value.getGrade());
        stmt.bindLong(10, value.getJlptLevel());
        stmt.bindLong(11, value.getStrokeCount());
        stmt.bindLong(12, value.getId());
        // The column allows NULL, so a missing timestamp is stored as NULL, not 0.
        if (value.getTimestamp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getTimestamp());
        }
      }
    };
  }

  @Override
  public long insert(Kanji kanji) {
    __db.assertNotSuspendingTransaction();
    // Committed only once insertAndReturnId has returned; an exception ends the transaction
    // without setTransactionSuccessful, so it rolls back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfKanji.insertAndReturnId(kanji);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Kanji findKanji(String kanji) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM kanji WHERE kanji=?", 1);
    _statement.bindString(1, kanji);
    __db.assertNotSuspendingTransaction();
    // false: the cursor is used as it is, not copied first; null: no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // Only the first row is read, and the unique index on `kanji` allows no second; arguments
      // follow Kanji's constructor order, id and timestamp first.
      return new Kanji(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "_id")),
          _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "kanji")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "onyomi")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "kunyomi")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "fourcorner")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "frequency")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "tags")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "similar")),
          __hashListCodec.splitList(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "svgpath"))),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "grade")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "jlpt")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "strokecount")));
    } finally {
      // Runs whether or not a row was found, returning the statement to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }
}
