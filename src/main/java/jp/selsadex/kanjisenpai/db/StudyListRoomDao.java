/*
 * Maps three SQLite tables onto Java objects: listinfo rows become StudyList, listinfo_cache rows
 * become StudyListCache, and list rows become ListTerm, each tying a termid to a listid with an
 * added value, an extra string and a nullable timestamp. The constructor prepares insert and
 * update adapters plus reusable delete and reset statements, all bound to one RoomDatabase. Each
 * public method then either runs one of those inside a transaction or builds a query, reads its
 * cursor into objects and closes it. Reads return null, an empty list or 0 when nothing matches,
 * except the two Cursor methods, which hand an open cursor to the caller. Each bind method fills
 * placeholders in the exact column order of its SQL string, so a column added to one must be added
 * to the other at the same position.
 */
package jp.selsadex.kanjisenpai.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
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

import jp.selsadex.kanjisenpai.ListTerm;
import jp.selsadex.kanjisenpai.StudyList;
import jp.selsadex.kanjisenpai.StudyListCache;

/**
 * Every method checks that it is not inside a suspending Room transaction before touching the
 * database, except deleteStudyList and the two methods that return a raw Cursor.
 */
public final class StudyListRoomDao implements StudyListDao {
  /**
   * Shared by every adapter and statement below; every transaction in this class begins and ends
   * on this object.
   */
  private final RoomDatabase database;

  /**
   * Writes StudyList objects to listinfo; a row that breaks a key or unique constraint is skipped
   * rather than replacing the existing one.
   */
  private final EntityInsertionAdapter<StudyList> studyListInsertionAdapter;

  /**
   * Same column layout and conflict rule as the listinfo adapter, but it targets listinfo_cache
   * and takes StudyListCache objects.
   */
  private final EntityInsertionAdapter<StudyListCache> cacheInsertionAdapter;

  /**
   * Writes ListTerm objects to the list table, skipping any row that would violate a constraint.
   */
  private final EntityInsertionAdapter<ListTerm> termInsertionAdapter;

  /**
   * Rewrites every listinfo column of the row whose _id equals the entity's id; used by
   * updateStudyList.
   */
  private final EntityDeletionOrUpdateAdapter<StudyList> studyListUpdateAdapter;

  /**
   * Rewrites every column of the list row whose _id equals the entity's id; used by
   * updateListTerm.
   */
  private final EntityDeletionOrUpdateAdapter<ListTerm> termUpdateAdapter;

  /**
   * Removes one list's rows whose timestamp is below a cutoff; acquired and released by
   * deleteListTermsOlderThan.
   */
  private final SharedSQLiteStatement deleteTermsOlderThanStatement;

  /**
   * Removes every row of one list; backs clearListTerms.
   */
  private final SharedSQLiteStatement deleteTermsForListStatement;

  /**
   * Removes one term from one list; backs deleteListTerm.
   */
  private final SharedSQLiteStatement deleteTermStatement;

  /**
   * Removes one listinfo row by _id; backs deleteStudyListInfo.
   */
  private final SharedSQLiteStatement deleteStudyListStatement;

  /**
   * Empties listinfo_cache; backs deleteStudyListCaches.
   */
  private final SharedSQLiteStatement deleteAllCacheStatement;

  /**
   * Clears added on rows of every list; backs resetStudyList.
   */
  private final SharedSQLiteStatement resetAddedTermsStatement;

  /**
   * Clears added only on rows of lists not being studied; backs resetNotStudyingLists.
   */
  private final SharedSQLiteStatement resetAddedTermsNotStudyingStatement;

  /**
   * Only SQL text and binding rules are set up here; nothing runs against the database until a
   * method acquires a statement or calls an adapter.
   */
  public StudyListRoomDao(final RoomDatabase __db) {
    this.database = __db;
    this.studyListInsertionAdapter = new EntityInsertionAdapter<StudyList>(__db) {
      @Override
      public String createQuery() {
        // nullif maps an id of 0 to NULL, so an entity whose id is still 0 goes in with a NULL
        // _id, while a nonzero id such as 42 is inserted as 42. OR IGNORE drops a conflicting row
        // without raising an error.
        return "INSERT OR IGNORE INTO `listinfo` (`version`,`lang`,`items`,`source`,`sku`,`media`,`sentences`,`studying_since`,`study_aspects`,`description`,`studying`,`_id`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final StudyList entity) {
        // Placeholders are numbered from 1 and follow the column list above: version is 1, lang 2,
        // items 3, and so on up to timestamp at 13.
        statement.bindLong(1, entity.getVersion());
        final String _tmpLang = entity.getLang();
        // Nullable strings are routed to bindNull because bindString does not accept a null value;
        // the same pattern repeats for source, sku, study_aspects and description.
        if (_tmpLang == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmpLang);
        }
        // The int counts are widened to long because SQLite integers are bound only through
        // bindLong.
        statement.bindLong(3, (long) entity.getItemCount());
        final String _tmpSource = entity.getSource();
        if (_tmpSource == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmpSource);
        }
        final String _tmpSku = entity.getSku();
        if (_tmpSku == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmpSku);
        }
        statement.bindLong(6, (long) entity.getMediaCount());
        statement.bindLong(7, (long) entity.getSentenceCount());
        statement.bindLong(8, entity.getStudyingSince());
        final String _tmpStudyAspects = entity.getStudyAspects();
        if (_tmpStudyAspects == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmpStudyAspects);
        }
        final String _tmpDescription = entity.getDescription();
        if (_tmpDescription == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmpDescription);
        }
        // studying is stored as 1 or 0; every reader in this class turns any nonzero value back
        // into true.
        final int _tmp = entity.isStudying() ? 1 : 0;
        statement.bindLong(11, _tmp);
        // This value lands on the nullif placeholder, so 0 is stored as NULL.
        statement.bindLong(12, entity.getId());
        // timestamp is a boxed Long that may be null; it is stored as SQL NULL, which every reader
        // here maps back to null.
        if (entity.getTimestamp() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getTimestamp());
        }
      }
    };
    this.cacheInsertionAdapter = new EntityInsertionAdapter<StudyListCache>(__db) {
      @Override
      public String createQuery() {
        // Identical column order and nullif handling to the listinfo insert, so the two bind
        // methods stay in step; only the target table differs.
        return "INSERT OR IGNORE INTO `listinfo_cache` (`version`,`lang`,`items`,`source`,`sku`,`media`,`sentences`,`studying_since`,`study_aspects`,`description`,`studying`,`_id`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final StudyListCache entity) {
        // The cache entity is bound field by field in the same order as StudyList, placeholder 1
        // through 13.
        statement.bindLong(1, entity.getVersion());
        final String _tmpLang = entity.getLang();
        if (_tmpLang == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmpLang);
        }
        statement.bindLong(3, (long) entity.getItemCount());
        final String _tmpSource = entity.getSource();
        if (_tmpSource == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmpSource);
        }
        final String _tmpSku = entity.getSku();
        if (_tmpSku == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmpSku);
        }
        statement.bindLong(6, (long) entity.getMediaCount());
        statement.bindLong(7, (long) entity.getSentenceCount());
        statement.bindLong(8, entity.getStudyingSince());
        final String _tmpStudyAspects = entity.getStudyAspects();
        if (_tmpStudyAspects == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmpStudyAspects);
        }
        final String _tmpDescription = entity.getDescription();
        if (_tmpDescription == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmpDescription);
        }
        final int _tmp = entity.isStudying() ? 1 : 0;
        statement.bindLong(11, _tmp);
        // As in the listinfo insert, an id of 0 turns into NULL through nullif in the SQL.
        statement.bindLong(12, entity.getId());
        if (entity.getTimestamp() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getTimestamp());
        }
      }
    };
    this.termInsertionAdapter = new EntityInsertionAdapter<ListTerm>(__db) {
      @Override
      public String createQuery() {
        // Same scheme for list rows: an _id of 0 goes in as NULL, and a row that breaks a
        // constraint is skipped without an error.
        return "INSERT OR IGNORE INTO `list` (`listid`,`termid`,`added`,`extra`,`_id`,`timestamp`) VALUES (?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ListTerm entity) {
        // listid is placeholder 1, termid 2, added 3, extra 4, _id 5 and timestamp 6, matching the
        // column list.
        statement.bindLong(1, entity.getListid());
        statement.bindLong(2, entity.getTermid());
        statement.bindLong(3, entity.getAdded());
        if (entity.getExtra() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getExtra());
        }
        // _id feeds the nullif placeholder, so a ListTerm with id 0 is stored with a NULL _id.
        statement.bindLong(5, entity.getId());
        if (entity.getTimestamp() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getTimestamp());
        }
      }
    };
    this.studyListUpdateAdapter = new EntityDeletionOrUpdateAdapter<StudyList>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that if the new values clash with a unique constraint held by another
        // row, SQLite deletes that other row and completes the update instead of failing. _id
        // appears twice: once in SET, where it is rewritten with the value it already has, and
        // once in WHERE, where it picks the row.
        return "UPDATE OR REPLACE `listinfo` SET `version` = ?,`lang` = ?,`items` = ?,`source` = ?,`sku` = ?,`media` = ?,`sentences` = ?,`studying_since` = ?,`study_aspects` = ?,`description` = ?,`studying` = ?,`_id` = ?,`timestamp` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final StudyList entity) {
        // Placeholders 1 to 13 follow the SET list in the same order the insert uses, so the
        // insert and update bind methods must change together.
        statement.bindLong(1, entity.getVersion());
        final String _tmpLang = entity.getLang();
        if (_tmpLang == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmpLang);
        }
        statement.bindLong(3, (long) entity.getItemCount());
        final String _tmpSource = entity.getSource();
        if (_tmpSource == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmpSource);
        }
        final String _tmpSku = entity.getSku();
        if (_tmpSku == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmpSku);
        }
        statement.bindLong(6, (long) entity.getMediaCount());
        statement.bindLong(7, (long) entity.getSentenceCount());
        statement.bindLong(8, entity.getStudyingSince());
        final String _tmpStudyAspects = entity.getStudyAspects();
        if (_tmpStudyAspects == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmpStudyAspects);
        }
        final String _tmpDescription = entity.getDescription();
        if (_tmpDescription == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmpDescription);
        }
        final int _tmp = entity.isStudying() ? 1 : 0;
        statement.bindLong(11, _tmp);
        statement.bindLong(12, entity.getId());
        if (entity.getTimestamp() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getTimestamp());
        }
        // Placeholder 14 feeds the WHERE clause; an entity whose id matches no row updates
        // nothing.
        statement.bindLong(14, entity.getId());
      }
    };
    this.termUpdateAdapter = new EntityDeletionOrUpdateAdapter<ListTerm>(__db) {
      @Override
      public String createQuery() {
        // Seven placeholders: six SET columns followed by the _id of the WHERE clause; the same OR
        // REPLACE conflict rule as the listinfo update applies.
        return "UPDATE OR REPLACE `list` SET `listid` = ?,`termid` = ?,`added` = ?,`extra` = ?,`_id` = ?,`timestamp` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ListTerm entity) {
        // Order here must match the SET list: listid, termid, added, extra, _id, timestamp, then
        // the WHERE id at 7.
        statement.bindLong(1, entity.getListid());
        statement.bindLong(2, entity.getTermid());
        statement.bindLong(3, entity.getAdded());
        if (entity.getExtra() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getExtra());
        }
        statement.bindLong(5, entity.getId());
        if (entity.getTimestamp() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getTimestamp());
        }
        // The same id also went to placeholder 5, so the row keeps its key while its other columns
        // are rewritten.
        statement.bindLong(7, entity.getId());
      }
    };
    this.deleteTermsOlderThanStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows with a NULL timestamp fail timestamp<? and stay. For a cutoff of 1000, a row
        // stamped 999 is deleted while rows stamped 1000 or NULL are kept.
        final String _query = "DELETE FROM list WHERE listid=? AND timestamp<?";
        return _query;
      }
    };
    this.deleteTermsForListStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM list WHERE listid=?";
        return _query;
      }
    };
    this.deleteTermStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM list WHERE listid=? AND termid=?";
        return _query;
      }
    };
    this.deleteStudyListStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM listinfo WHERE _id=?";
        return _query;
      }
    };
    this.deleteAllCacheStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM listinfo_cache";
        return _query;
      }
    };
    this.resetAddedTermsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Applies across all lists, not one: each row with added above 0 gets added 0 and the
        // given timestamp; rows already at 0, negative or NULL are untouched.
        final String _query = "UPDATE list SET added=0, timestamp=? WHERE added>0";
        return _query;
      }
    };
    this.resetAddedTermsNotStudyingStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only lists whose listinfo row has studying other than 1 are reset. Because NULL != 1 is
        // not true in SQL, a list with NULL studying is skipped, and so are rows whose listid has
        // no listinfo row at all.
        final String _query = "UPDATE list SET added=0, timestamp=? WHERE added>0 AND listid in (select li._id from listinfo li "
            + " where li.studying != 1)";
        return _query;
      }
    };
  }

  @Override
  public int getListTermTotal() {
    // Adds up items over lists with studying above 0. Lists with items 120 and 80 that are
    // studied, plus one with 50 that is not, give 200. sum() over no rows still returns one row,
    // holding NULL.
    final String _sql = "select sum(items) from listinfo where studying > 0";
    // acquire takes a query object from Room's pool sized for the given argument count, here 0;
    // release in the finally block returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room's guard against running this blocking call from within a coroutine-based transaction.
    database.assertNotSuspendingTransaction();
    // The cursor is used directly rather than copied first, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // An aggregate query yields exactly one row, so this branch is the one taken; the fallback
      // to 0 covers only a cursor with no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally happens even when reading a column
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ListTerm> getListTermsForStudy(final long termid) {
    // Returns every list row carrying this termid, one ListTerm per matching row; there is no
    // ORDER BY, so the order is whatever SQLite yields.
    final String _sql = "SELECT `list`.`listid` AS `listid`, `list`.`termid` AS `termid`, `list`.`added` AS `added`, `list`.`extra` AS `extra`, `list`.`_id` AS `_id`, `list`.`timestamp` AS `timestamp` FROM list WHERE termid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, termid);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // IllegalArgumentException rather than reading the wrong field.
      final int _cursorIndexOfListid = CursorUtil.getColumnIndexOrThrow(_cursor, "listid");
      final int _cursorIndexOfTermid = CursorUtil.getColumnIndexOrThrow(_cursor, "termid");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // getCount only presizes the list; items are added as the cursor advances, so an empty
      // result gives an empty list, not null.
      final List<ListTerm> _result = new ArrayList<ListTerm>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ListTerm _item;
        final long _tmpListid;
        _tmpListid = _cursor.getLong(_cursorIndexOfListid);
        final long _tmpTermid;
        _tmpTermid = _cursor.getLong(_cursorIndexOfTermid);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final String _tmpExtra;
        _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
        // ListTerm takes listid, termid, added and extra in its constructor; _id and timestamp are
        // filled afterwards through setters.
        _item = new ListTerm(_tmpListid,_tmpTermid,_tmpAdded,_tmpExtra);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final Long _tmpTimestamp;
        // isNull is checked first because getLong cannot return null, and timestamp must stay null
        // when the column is NULL.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Cursor getListTermCursor(final long listid) {
    // Returns the open cursor without reading it, with all list columns sorted by _id; the caller
    // owns the cursor and must close it.
    final String _sql = "SELECT * FROM list WHERE listid = ? ORDER BY _id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, listid);
    return database.query(_statement);
  }

  @Override
  public StudyList getStudyList(final long id) {
    // Looks up one listinfo row by _id; the result is null when no row has that id.
    final String _sql = "SELECT `listinfo`.`version` AS `version`, `listinfo`.`lang` AS `lang`, `listinfo`.`items` AS `items`, `listinfo`.`source` AS `source`, `listinfo`.`sku` AS `sku`, `listinfo`.`media` AS `media`, `listinfo`.`sentences` AS `sentences`, `listinfo`.`studying_since` AS `studying_since`, `listinfo`.`study_aspects` AS `study_aspects`, `listinfo`.`description` AS `description`, `listinfo`.`studying` AS `studying`, `listinfo`.`_id` AS `_id`, `listinfo`.`timestamp` AS `timestamp` FROM listinfo WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "media");
      final int _cursorIndexOfSentenceCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sentences");
      final int _cursorIndexOfStudyingSince = CursorUtil.getColumnIndexOrThrow(_cursor, "studying_since");
      final int _cursorIndexOfStudyAspects = CursorUtil.getColumnIndexOrThrow(_cursor, "study_aspects");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStudying = CursorUtil.getColumnIndexOrThrow(_cursor, "studying");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final StudyList _result;
      // Only the first row is read, even if more rows match.
      if (_cursor.moveToFirst()) {
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final boolean _tmpStudying;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStudying);
        _tmpStudying = _tmp != 0;
        // StudyList takes description and studying in its constructor; every other field is filled
        // through its setters.
        _result = new StudyList(_tmpDescription,_tmpStudying);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
        final String _tmpLang;
        _tmpLang = _cursor.getString(_cursorIndexOfLang);
        _result.setLang(_tmpLang);
        final int _tmpItemCount;
        _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
        _result.setItemCount(_tmpItemCount);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _result.setSource(_tmpSource);
        final String _tmpSku;
        _tmpSku = _cursor.getString(_cursorIndexOfSku);
        _result.setSku(_tmpSku);
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        _result.setMediaCount(_tmpMediaCount);
        final int _tmpSentenceCount;
        _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount);
        _result.setSentenceCount(_tmpSentenceCount);
        final long _tmpStudyingSince;
        _tmpStudyingSince = _cursor.getLong(_cursorIndexOfStudyingSince);
        _result.setStudyingSince(_tmpStudyingSince);
        final String _tmpStudyAspects;
        _tmpStudyAspects = _cursor.getString(_cursorIndexOfStudyAspects);
        _result.setStudyAspects(_tmpStudyAspects);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result.setTimestamp(_tmpTimestamp);
      } else {
        // A missing id yields null rather than an empty object, so callers must check before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StudyList getStudyListBySource(final String source) {
    // Matches on source; when several listinfo rows share a source, only the first row SQLite
    // returns is read.
    final String _sql = "SELECT `listinfo`.`version` AS `version`, `listinfo`.`lang` AS `lang`, `listinfo`.`items` AS `items`, `listinfo`.`source` AS `source`, `listinfo`.`sku` AS `sku`, `listinfo`.`media` AS `media`, `listinfo`.`sentences` AS `sentences`, `listinfo`.`studying_since` AS `studying_since`, `listinfo`.`study_aspects` AS `study_aspects`, `listinfo`.`description` AS `description`, `listinfo`.`studying` AS `studying`, `listinfo`.`_id` AS `_id`, `listinfo`.`timestamp` AS `timestamp` FROM listinfo WHERE source = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null source binds NULL, and source = NULL is never true in SQL, so a null argument returns
    // null even when rows with a NULL source exist.
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "media");
      final int _cursorIndexOfSentenceCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sentences");
      final int _cursorIndexOfStudyingSince = CursorUtil.getColumnIndexOrThrow(_cursor, "studying_since");
      final int _cursorIndexOfStudyAspects = CursorUtil.getColumnIndexOrThrow(_cursor, "study_aspects");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStudying = CursorUtil.getColumnIndexOrThrow(_cursor, "studying");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final StudyList _result;
      if (_cursor.moveToFirst()) {
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final boolean _tmpStudying;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStudying);
        _tmpStudying = _tmp != 0;
        _result = new StudyList(_tmpDescription,_tmpStudying);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
        final String _tmpLang;
        _tmpLang = _cursor.getString(_cursorIndexOfLang);
        _result.setLang(_tmpLang);
        final int _tmpItemCount;
        _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
        _result.setItemCount(_tmpItemCount);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _result.setSource(_tmpSource);
        final String _tmpSku;
        _tmpSku = _cursor.getString(_cursorIndexOfSku);
        _result.setSku(_tmpSku);
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        _result.setMediaCount(_tmpMediaCount);
        final int _tmpSentenceCount;
        _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount);
        _result.setSentenceCount(_tmpSentenceCount);
        final long _tmpStudyingSince;
        _tmpStudyingSince = _cursor.getLong(_cursorIndexOfStudyingSince);
        _result.setStudyingSince(_tmpStudyingSince);
        final String _tmpStudyAspects;
        _tmpStudyAspects = _cursor.getString(_cursorIndexOfStudyAspects);
        _result.setStudyAspects(_tmpStudyAspects);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result.setTimestamp(_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StudyList> get() {
    // Loads every listinfo row with no filter and no ORDER BY, so the list order is not fixed.
    final String _sql = "SELECT `listinfo`.`version` AS `version`, `listinfo`.`lang` AS `lang`, `listinfo`.`items` AS `items`, `listinfo`.`source` AS `source`, `listinfo`.`sku` AS `sku`, `listinfo`.`media` AS `media`, `listinfo`.`sentences` AS `sentences`, `listinfo`.`studying_since` AS `studying_since`, `listinfo`.`study_aspects` AS `study_aspects`, `listinfo`.`description` AS `description`, `listinfo`.`studying` AS `studying`, `listinfo`.`_id` AS `_id`, `listinfo`.`timestamp` AS `timestamp` FROM listinfo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "media");
      final int _cursorIndexOfSentenceCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sentences");
      final int _cursorIndexOfStudyingSince = CursorUtil.getColumnIndexOrThrow(_cursor, "studying_since");
      final int _cursorIndexOfStudyAspects = CursorUtil.getColumnIndexOrThrow(_cursor, "study_aspects");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStudying = CursorUtil.getColumnIndexOrThrow(_cursor, "studying");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<StudyList> _result = new ArrayList<StudyList>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StudyList _item;
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final boolean _tmpStudying;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStudying);
        _tmpStudying = _tmp != 0;
        // Each row becomes a new StudyList built the same way as in getStudyList: description and
        // studying first, then the setters.
        _item = new StudyList(_tmpDescription,_tmpStudying);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item.setVersion(_tmpVersion);
        final String _tmpLang;
        _tmpLang = _cursor.getString(_cursorIndexOfLang);
        _item.setLang(_tmpLang);
        final int _tmpItemCount;
        _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
        _item.setItemCount(_tmpItemCount);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        final String _tmpSku;
        _tmpSku = _cursor.getString(_cursorIndexOfSku);
        _item.setSku(_tmpSku);
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        _item.setMediaCount(_tmpMediaCount);
        final int _tmpSentenceCount;
        _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount);
        _item.setSentenceCount(_tmpSentenceCount);
        final long _tmpStudyingSince;
        _tmpStudyingSince = _cursor.getLong(_cursorIndexOfStudyingSince);
        _item.setStudyingSince(_tmpStudyingSince);
        final String _tmpStudyAspects;
        _tmpStudyAspects = _cursor.getString(_cursorIndexOfStudyAspects);
        _item.setStudyAspects(_tmpStudyAspects);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ListTerm> getListTerms(final long id) {
    // Every list row of one list, selected by listid; unlike getListTermCursor there is no ORDER
    // BY, so the order is not fixed.
    final String _sql = "SELECT `list`.`listid` AS `listid`, `list`.`termid` AS `termid`, `list`.`added` AS `added`, `list`.`extra` AS `extra`, `list`.`_id` AS `_id`, `list`.`timestamp` AS `timestamp` FROM list WHERE listid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfListid = CursorUtil.getColumnIndexOrThrow(_cursor, "listid");
      final int _cursorIndexOfTermid = CursorUtil.getColumnIndexOrThrow(_cursor, "termid");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<ListTerm> _result = new ArrayList<ListTerm>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ListTerm _item;
        final long _tmpListid;
        _tmpListid = _cursor.getLong(_cursorIndexOfListid);
        final long _tmpTermid;
        _tmpTermid = _cursor.getLong(_cursorIndexOfTermid);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final String _tmpExtra;
        _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
        _item = new ListTerm(_tmpListid,_tmpTermid,_tmpAdded,_tmpExtra);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ListTerm getListTerm(final long listid, final long termid) {
    // Looks up the row pairing this list with this term; the result is null when the term is not
    // in that list, and only the first row is read if the pair appears more than once.
    final String _sql = "SELECT `list`.`listid` AS `listid`, `list`.`termid` AS `termid`, `list`.`added` AS `added`, `list`.`extra` AS `extra`, `list`.`_id` AS `_id`, `list`.`timestamp` AS `timestamp` FROM list WHERE listid = ? AND termid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, listid);
    // Arguments bind in the order of the ? marks: listid first, termid second.
    _argIndex = 2;
    _statement.bindLong(_argIndex, termid);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfListid = CursorUtil.getColumnIndexOrThrow(_cursor, "listid");
      final int _cursorIndexOfTermid = CursorUtil.getColumnIndexOrThrow(_cursor, "termid");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final ListTerm _result;
      if (_cursor.moveToFirst()) {
        final long _tmpListid;
        _tmpListid = _cursor.getLong(_cursorIndexOfListid);
        final long _tmpTermid;
        _tmpTermid = _cursor.getLong(_cursorIndexOfTermid);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final String _tmpExtra;
        _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
        _result = new ListTerm(_tmpListid,_tmpTermid,_tmpAdded,_tmpExtra);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result.setTimestamp(_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insertStudyList(final StudyList sl) {
    database.assertNotSuspendingTransaction();
    // The insert runs in its own transaction; if insertAndReturnId throws, endTransaction runs
    // without setTransactionSuccessful and the write is rolled back.
    database.beginTransaction();
    try {
      // Returns the new row id, or -1 when OR IGNORE skipped the row because of a conflict.
      final long _result = studyListInsertionAdapter.insertAndReturnId(sl);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public long insertStudyListCache(final StudyListCache slc) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Same flow as insertStudyList but into listinfo_cache; -1 again means the row was skipped.
      final long _result = cacheInsertionAdapter.insertAndReturnId(slc);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public long insertListTerm(final ListTerm lt) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the row id of the new list row, or -1 for a ListTerm skipped on a constraint
      // conflict.
      final long _result = termInsertionAdapter.insertAndReturnId(lt);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int updateStudyList(final StudyList sl) {
    int _total = 0;
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handle returns the number of rows the UPDATE changed, 0 when no row has the entity's id.
      _total +=studyListUpdateAdapter.handle(sl);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int updateListTerm(final ListTerm lt) {
    int _total = 0;
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Same transaction pattern for list rows; the count is 0 when the entity's id matches no
      // row.
      _total +=termUpdateAdapter.handle(lt);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int clearListTerms(final long listid) {
    database.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it is handed back for reuse whether the delete succeeded or threw.
    final SupportSQLiteStatement _stmt = deleteTermsForListStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, listid);
    database.beginTransaction();
    try {
      // Returns the number of list rows removed, 0 for an unknown listid; the matching listinfo
      // row is not touched.
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      deleteTermsForListStatement.release(_stmt);
    }
  }

  @Override
  public int resetStudyList(final long ts) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = resetAddedTermsStatement.acquire();
    int _argIndex = 1;
    // ts becomes the new timestamp of every reset row.
    _stmt.bindLong(_argIndex, ts);
    database.beginTransaction();
    try {
      // Counts rows whose added was above 0; calling it again right away returns 0, since no row
      // then has added above 0.
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      resetAddedTermsStatement.release(_stmt);
    }
  }

  @Override
  public int resetNotStudyingLists(final long ts) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = resetAddedTermsNotStudyingStatement.acquire();
    int _argIndex = 1;
    // ts is stamped on each reset row. Example: list 1 with studying 1 and list 2 with studying 0,
    // each holding two rows with added above 0, gives a count of 2 and leaves list 1's rows alone.
    _stmt.bindLong(_argIndex, ts);
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      resetAddedTermsNotStudyingStatement.release(_stmt);
    }
  }

  @Override
  public int getTermCountInLists(final long termid, final List<Long> listIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM list WHERE termid=");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND list.listid IN (");
    // An empty listIds builds IN (), which SQLite accepts and treats as matching nothing, so the
    // count is 0.
    final int _inputSize = listIds.size();
    // appendPlaceholders writes one ? per id, comma separated. For listIds [3, 7] the SQL ends in
    // IN (?,?), the query takes 3 arguments, termid binds at 1, 3 at 2 and 7 at 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count is the number of placeholders built above plus one for termid; the two
    // must agree for the binding loop below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize + 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, termid);
    _argIndex = 2;
    for (Long _item : listIds) {
      // A null id binds NULL, which IN never matches, so it adds nothing to the count.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteListTerm(final long id, final long termid) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteTermStatement.acquire();
    int _argIndex = 1;
    // id is the listid of the row; both ids must match for a row to go, and the result is 0 when
    // the term was not in that list.
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, termid);
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      deleteTermStatement.release(_stmt);
    }
  }

  @Override
  public int deleteStudyList(final long id) {
    database.beginTransaction();
    try {
      // Runs the interface's default implementation inside one transaction.
      final int _result = StudyListDao.DefaultImpls.deleteStudyList(this, id);
      // Reached only if the default implementation returned without throwing; otherwise
      // endTransaction rolls back everything written inside this transaction.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int deleteListTermsOlderThan(final long listid, final long timestamp) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteTermsOlderThanStatement.acquire();
    int _argIndex = 1;
    // listid goes to placeholder 1 and the cutoff to 2, matching the order in the SQL; rows of
    // other lists are never considered.
    _stmt.bindLong(_argIndex, listid);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timestamp);
    database.beginTransaction();
    try {
      // Returns how many rows were removed, 0 when none of the list's rows was older than the
      // cutoff.
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      deleteTermsOlderThanStatement.release(_stmt);
    }
  }

  @Override
  public List<Long> getListTermIds(final long termid) {
    // The join drops terms whose list has no listinfo row. The filter and ORDER BY match
    // getListTermFlags, so the two results line up by position. Rows with equal added values have
    // no fixed order between them.
    final String _sql = "SELECT l.listid FROM listinfo sl, list l WHERE l.termid=? AND l.listid= sl._id AND l.added>0 ORDER BY l.added DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, termid);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // listid is read into a boxed Long so a NULL column becomes a null element rather than 0.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getListTermFlags(final long termid) {
    // Returns the extra column for the same rows getListTermIds selects; a NULL extra comes back
    // as a null element, keeping the positions aligned.
    final String _sql = "SELECT l.extra FROM listinfo sl, list l WHERE l.termid=? AND l.listid=sl._id AND l.added>0 ORDER BY l.added DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, termid);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteStudyListInfo(final long id) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteStudyListStatement.acquire();
    int _argIndex = 1;
    // Removes only the listinfo row; list rows carrying this id as listid stay, and afterwards
    // they drop out of getListTermIds and getListTermFlags, whose join needs the listinfo row.
    _stmt.bindLong(_argIndex, id);
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      deleteStudyListStatement.release(_stmt);
    }
  }

  @Override
  public int getListTermCount(final long listid) {
    // count(*) always yields exactly one row, 0 for a listid with no rows.
    final String _sql = "SELECT count(*) FROM list WHERE listid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, listid);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getAddedTermCount(final long listid) {
    // Counts only rows with added above 0. For a list of 10 rows of which 3 have added above 0,
    // this returns 3 while getListTermCount returns 10; rows with added 0 or NULL are the ones
    // getStudyListCursor returns.
    final String _sql = "SELECT count(*) FROM list WHERE listid = ? AND added > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, listid);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteStudyListCaches() {
    database.assertNotSuspendingTransaction();
    // Empties listinfo_cache in one statement and returns how many rows were removed; listinfo
    // itself is left as it is.
    final SupportSQLiteStatement _stmt = deleteAllCacheStatement.acquire();
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      deleteAllCacheStatement.release(_stmt);
    }
  }

  @Override
  public List<StudyListCache> getStudyListCaches() {
    // Reads every cached row, in no fixed order; an empty cache gives an empty list.
    final String _sql = "SELECT `listinfo_cache`.`version` AS `version`, `listinfo_cache`.`lang` AS `lang`, `listinfo_cache`.`items` AS `items`, `listinfo_cache`.`source` AS `source`, `listinfo_cache`.`sku` AS `sku`, `listinfo_cache`.`media` AS `media`, `listinfo_cache`.`sentences` AS `sentences`, `listinfo_cache`.`studying_since` AS `studying_since`, `listinfo_cache`.`study_aspects` AS `study_aspects`, `listinfo_cache`.`description` AS `description`, `listinfo_cache`.`studying` AS `studying`, `listinfo_cache`.`_id` AS `_id`, `listinfo_cache`.`timestamp` AS `timestamp` FROM listinfo_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "media");
      final int _cursorIndexOfSentenceCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sentences");
      final int _cursorIndexOfStudyingSince = CursorUtil.getColumnIndexOrThrow(_cursor, "studying_since");
      final int _cursorIndexOfStudyAspects = CursorUtil.getColumnIndexOrThrow(_cursor, "study_aspects");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStudying = CursorUtil.getColumnIndexOrThrow(_cursor, "studying");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<StudyListCache> _result = new ArrayList<StudyListCache>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StudyListCache _item;
        // StudyListCache is built empty and filled entirely by setters, including description and
        // studying, which StudyList instead takes in its constructor.
        _item = new StudyListCache();
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item.setVersion(_tmpVersion);
        final String _tmpLang;
        _tmpLang = _cursor.getString(_cursorIndexOfLang);
        _item.setLang(_tmpLang);
        final int _tmpItemCount;
        _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
        _item.setItemCount(_tmpItemCount);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        final String _tmpSku;
        _tmpSku = _cursor.getString(_cursorIndexOfSku);
        _item.setSku(_tmpSku);
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        _item.setMediaCount(_tmpMediaCount);
        final int _tmpSentenceCount;
        _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount);
        _item.setSentenceCount(_tmpSentenceCount);
        final long _tmpStudyingSince;
        _tmpStudyingSince = _cursor.getLong(_cursorIndexOfStudyingSince);
        _item.setStudyingSince(_tmpStudyingSince);
        final String _tmpStudyAspects;
        _tmpStudyAspects = _cursor.getString(_cursorIndexOfStudyAspects);
        _item.setStudyAspects(_tmpStudyAspects);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item.setDescription(_tmpDescription);
        final boolean _tmpStudying;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStudying);
        _tmpStudying = _tmp != 0;
        _item.setStudying(_tmpStudying);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Cursor getStudyListCursor(final long listid) {
    // Unlike getListTermCursor, keeps only rows whose added is 0 or NULL, still sorted by _id; the
    // caller owns the returned cursor and must close it. A row with negative added fits neither
    // this filter nor the added > 0 counts.
    final String _sql = "SELECT * FROM list WHERE listid = ? AND (added=0 OR added IS NULL) ORDER BY _id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, listid);
    return database.query(_statement);
  }

  @Override
  public List<StudyList> getStudyListsByStudying(final boolean studying) {
    // Exact match on 1 or 0, unlike getListTermTotal's studying > 0; the two select the same lists
    // while studying holds only the 1 or 0 the binders write.
    final String _sql = "SELECT `listinfo`.`version` AS `version`, `listinfo`.`lang` AS `lang`, `listinfo`.`items` AS `items`, `listinfo`.`source` AS `source`, `listinfo`.`sku` AS `sku`, `listinfo`.`media` AS `media`, `listinfo`.`sentences` AS `sentences`, `listinfo`.`studying_since` AS `studying_since`, `listinfo`.`study_aspects` AS `study_aspects`, `listinfo`.`description` AS `description`, `listinfo`.`studying` AS `studying`, `listinfo`.`_id` AS `_id`, `listinfo`.`timestamp` AS `timestamp` FROM listinfo WHERE studying = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // true binds 1 and false binds 0, the same encoding the insert and update adapters use.
    final int _tmp = studying ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "media");
      final int _cursorIndexOfSentenceCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sentences");
      final int _cursorIndexOfStudyingSince = CursorUtil.getColumnIndexOrThrow(_cursor, "studying_since");
      final int _cursorIndexOfStudyAspects = CursorUtil.getColumnIndexOrThrow(_cursor, "study_aspects");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStudying = CursorUtil.getColumnIndexOrThrow(_cursor, "studying");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<StudyList> _result = new ArrayList<StudyList>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StudyList _item;
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final boolean _tmpStudying;
        final int _tmp_1;
        // _tmp_1 holds each row's studying value, apart from _tmp, which holds the bound argument.
        _tmp_1 = _cursor.getInt(_cursorIndexOfStudying);
        _tmpStudying = _tmp_1 != 0;
        _item = new StudyList(_tmpDescription,_tmpStudying);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item.setVersion(_tmpVersion);
        final String _tmpLang;
        _tmpLang = _cursor.getString(_cursorIndexOfLang);
        _item.setLang(_tmpLang);
        final int _tmpItemCount;
        _tmpItemCount = _cursor.getInt(_cursorIndexOfItemCount);
        _item.setItemCount(_tmpItemCount);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        final String _tmpSku;
        _tmpSku = _cursor.getString(_cursorIndexOfSku);
        _item.setSku(_tmpSku);
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        _item.setMediaCount(_tmpMediaCount);
        final int _tmpSentenceCount;
        _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount);
        _item.setSentenceCount(_tmpSentenceCount);
        final long _tmpStudyingSince;
        _tmpStudyingSince = _cursor.getLong(_cursorIndexOfStudyingSince);
        _item.setStudyingSince(_tmpStudyingSince);
        final String _tmpStudyAspects;
        _tmpStudyAspects = _cursor.getString(_cursorIndexOfStudyAspects);
        _item.setStudyAspects(_tmpStudyAspects);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      // Empty when no listinfo row has exactly the requested studying value.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
