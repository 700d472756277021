/*
 * Reads and writes rows of the studylog table through Room. The constructor builds one insert
 * adapter and one update adapter on the given database, and the other methods either use those
 * adapters or build a query on the spot. insert and update each run their single statement inside
 * a transaction that commits only if the statement returns without throwing. findByKey and get
 * query once on the calling thread, while observeLogs wraps the same row mapping in a LiveData
 * that reruns whenever studylog changes. Every read path maps the same thirteen columns, building
 * each StudyLog from its date and filling the rest through setters.
 */
package jp.selsadex.kanjisenpai.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.selsadex.kanjisenpai.StudyLog;

public final class StudyLogDaoImpl implements StudyLogDao {
  /**
   * Database handle shared by both adapters and all four methods; every query, transaction and
   * invalidation check goes through it.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR IGNORE, so a row that clashes with an existing key or unique constraint is
   * skipped instead of replacing the stored row.
   */
  private final EntityInsertionAdapter<StudyLog> __insertionAdapterOfStudyLog;

  private final EntityDeletionOrUpdateAdapter<StudyLog> __updateAdapterOfStudyLog;

  public StudyLogDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStudyLog = new EntityInsertionAdapter<StudyLog>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL before storing, while an id such as 5 is written
        // as 5.
        return "INSERT OR IGNORE INTO `studylog` (`duration`,`new`,`learning`,`review`,`again`,`hard`,`good`,`easy`,`lapses`,`learnt`,`date`,`_id`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StudyLog value) {
        // Placeholder numbers follow the column order in the query string above; adding or moving
        // a column means renumbering every bind after it.
        stmt.bindLong(1, value.getDuration());
        stmt.bindLong(2, value.getNewCount());
        stmt.bindLong(3, value.getLearning());
        stmt.bindLong(4, value.getReview());
        stmt.bindLong(5, value.getAgain());
        stmt.bindLong(6, value.getHard());
        stmt.bindLong(7, value.getGood());
        stmt.bindLong(8, value.getEasy());
        stmt.bindLong(9, value.getLapses());
        stmt.bindLong(10, value.getLearnt());
        // date and timestamp are the only values that can be null, so each is bound as SQL NULL
        // explicitly rather than passed to a typed bind.
        if (value.getDate() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDate());
        }
        // The id is bound unchanged; the zero-to-NULL mapping happens in the SQL, not here.
        stmt.bindLong(12, value.getId());
        if (value.getTimestamp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getTimestamp());
        }
      }
    };
    // UPDATE OR ABORT makes a constraint violation throw, and the transaction in update then rolls
    // back.
    this.__updateAdapterOfStudyLog = new EntityDeletionOrUpdateAdapter<StudyLog>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `studylog` SET `duration` = ?,`new` = ?,`learning` = ?,`review` = ?,`again` = ?,`hard` = ?,`good` = ?,`easy` = ?,`lapses` = ?,`learnt` = ?,`date` = ?,`_id` = ?,`timestamp` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StudyLog value) {
        stmt.bindLong(1, value.getDuration());
        stmt.bindLong(2, value.getNewCount());
        stmt.bindLong(3, value.getLearning());
        stmt.bindLong(4, value.getReview());
        stmt.bindLong(5, value.getAgain());
        stmt.bindLong(6, value.getHard());
        stmt.bindLong(7, value.getGood());
        stmt.bindLong(8, value.getEasy());
        stmt.bindLong(9, value.getLapses());
        stmt.bindLong(10, value.getLearnt());
        if (value.getDate() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDate());
        }
        stmt.bindLong(12, value.getId());
        if (value.getTimestamp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getTimestamp());
        }
        // Placeholder 14 is the WHERE key and gets the same id as placeholder 12, so an update
        // rewrites a row in place and never moves it to another key.
        stmt.bindLong(14, value.getId());
      }
    };
  }

  @Override
  public long insert(StudyLog studyLog) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id reported for the inserted row.
      long _result = __insertionAdapterOfStudyLog.insertAndReturnId(studyLog);
      // Marked successful only after the insert returns; if it throws, endTransaction in the
      // finally block rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<StudyLog>> observeLogs(int limit) {
    final String _sql = "SELECT `studylog`.`duration` AS `duration`, `studylog`.`new` AS `new`, `studylog`.`learning` AS `learning`, `studylog`.`review` AS `review`, `studylog`.`again` AS `again`, `studylog`.`hard` AS `hard`, `studylog`.`good` AS `good`, `studylog`.`easy` AS `easy`, `studylog`.`lapses` AS `lapses`, `studylog`.`learnt` AS `learnt`, `studylog`.`date` AS `date`, `studylog`.`_id` AS `_id`, `studylog`.`timestamp` AS `timestamp` FROM studylog ORDER BY date DESC LIMIT ?";
    // The statement comes from Room's pool and is not released here, because the LiveData below
    // may rerun it many times.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The query sorts by date as stored text, so entries come newest first only when the date
    // strings sort that way. In SQLite a negative limit means no limit.
    _statement.bindLong(_argIndex, limit);
    // Watches only the studylog table, outside a transaction; Room calls the Callable again each
    // time that table is invalidated while the LiveData has active observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"studylog"}, false, new Callable<List<StudyLog>>() {
      @Override
      public List<StudyLog> call() throws Exception {
        // Runs the query with no cursor copy and no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by alias once per run and throw if a column is absent,
          // so a renamed column fails here rather than mapping silently.
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfNewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "new");
          final int _cursorIndexOfLearning = CursorUtil.getColumnIndexOrThrow(_cursor, "learning");
          final int _cursorIndexOfReview = CursorUtil.getColumnIndexOrThrow(_cursor, "review");
          final int _cursorIndexOfAgain = CursorUtil.getColumnIndexOrThrow(_cursor, "again");
          final int _cursorIndexOfHard = CursorUtil.getColumnIndexOrThrow(_cursor, "hard");
          final int _cursorIndexOfGood = CursorUtil.getColumnIndexOrThrow(_cursor, "good");
          final int _cursorIndexOfEasy = CursorUtil.getColumnIndexOrThrow(_cursor, "easy");
          final int _cursorIndexOfLapses = CursorUtil.getColumnIndexOrThrow(_cursor, "lapses");
          final int _cursorIndexOfLearnt = CursorUtil.getColumnIndexOrThrow(_cursor, "learnt");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          // Sized to the row count, so the list does not grow while rows are added.
          final List<StudyLog> _result = new ArrayList<StudyLog>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            // date goes through the constructor; every other field is set afterwards.
            final StudyLog _item = new StudyLog(_tmpDate);
            _item.setDuration(_cursor.getInt(_cursorIndexOfDuration));
            _item.setNewCount(_cursor.getInt(_cursorIndexOfNewCount));
            _item.setLearning(_cursor.getInt(_cursorIndexOfLearning));
            _item.setReview(_cursor.getInt(_cursorIndexOfReview));
            _item.setAgain(_cursor.getInt(_cursorIndexOfAgain));
            _item.setHard(_cursor.getInt(_cursorIndexOfHard));
            _item.setGood(_cursor.getInt(_cursorIndexOfGood));
            _item.setEasy(_cursor.getInt(_cursorIndexOfEasy));
            _item.setLapses(_cursor.getInt(_cursorIndexOfLapses));
            _item.setLearnt(_cursor.getInt(_cursorIndexOfLearnt));
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            final Long _tmpTimestamp;
            // timestamp is a nullable Long, so NULL is checked first to keep it null rather than
            // reading it as a number.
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
          // The cursor is closed after each run, but the statement stays open for the next one.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this Callable is garbage-collected, because
        // the LiveData can rerun it until then.
        _statement.release();
      }
    });
  }

  @Override
  public StudyLog findByKey(String date) {
    // In SQL, date=NULL never matches, so findByKey(null) finds no row and returns null.
    final String _sql = "SELECT `studylog`.`duration` AS `duration`, `studylog`.`new` AS `new`, `studylog`.`learning` AS `learning`, `studylog`.`review` AS `review`, `studylog`.`again` AS `again`, `studylog`.`hard` AS `hard`, `studylog`.`good` AS `good`, `studylog`.`easy` AS `easy`, `studylog`.`lapses` AS `lapses`, `studylog`.`learnt` AS `learnt`, `studylog`.`date` AS `date`, `studylog`.`_id` AS `_id`, `studylog`.`timestamp` AS `timestamp` FROM studylog WHERE date=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    // Unlike observeLogs, this query runs synchronously on the caller's thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfNewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "new");
      final int _cursorIndexOfLearning = CursorUtil.getColumnIndexOrThrow(_cursor, "learning");
      final int _cursorIndexOfReview = CursorUtil.getColumnIndexOrThrow(_cursor, "review");
      final int _cursorIndexOfAgain = CursorUtil.getColumnIndexOrThrow(_cursor, "again");
      final int _cursorIndexOfHard = CursorUtil.getColumnIndexOrThrow(_cursor, "hard");
      final int _cursorIndexOfGood = CursorUtil.getColumnIndexOrThrow(_cursor, "good");
      final int _cursorIndexOfEasy = CursorUtil.getColumnIndexOrThrow(_cursor, "easy");
      final int _cursorIndexOfLapses = CursorUtil.getColumnIndexOrThrow(_cursor, "lapses");
      final int _cursorIndexOfLearnt = CursorUtil.getColumnIndexOrThrow(_cursor, "learnt");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final StudyLog _result;
      // Only the first matching row is read; other rows with the same date are ignored, and no
      // match yields null.
      if(_cursor.moveToFirst()) {
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result = new StudyLog(_tmpDate);
        _result.setDuration(_cursor.getInt(_cursorIndexOfDuration));
        _result.setNewCount(_cursor.getInt(_cursorIndexOfNewCount));
        _result.setLearning(_cursor.getInt(_cursorIndexOfLearning));
        _result.setReview(_cursor.getInt(_cursorIndexOfReview));
        _result.setAgain(_cursor.getInt(_cursorIndexOfAgain));
        _result.setHard(_cursor.getInt(_cursorIndexOfHard));
        _result.setGood(_cursor.getInt(_cursorIndexOfGood));
        _result.setEasy(_cursor.getInt(_cursorIndexOfEasy));
        _result.setLapses(_cursor.getInt(_cursorIndexOfLapses));
        _result.setLearnt(_cursor.getInt(_cursorIndexOfLearnt));
        _result.setId(_cursor.getLong(_cursorIndexOfId));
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
      // Released here because this statement is used once, unlike the one held by observeLogs.
      _statement.release();
    }
  }

  @Override
  public int update(StudyLog log) {
    // Holds the number of rows changed: 0 when no stored row has the log's id, 1 when one does.
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the log and returns how many rows the UPDATE affected.
      _total +=__updateAdapterOfStudyLog.handle(log);
      // Commits only after handle returns; an abort from a constraint violation skips this line,
      // and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<StudyLog> get(int limit) {
    // Same query as observeLogs, but run once, with no change tracking.
    final String _sql = "SELECT `studylog`.`duration` AS `duration`, `studylog`.`new` AS `new`, `studylog`.`learning` AS `learning`, `studylog`.`review` AS `review`, `studylog`.`again` AS `again`, `studylog`.`hard` AS `hard`, `studylog`.`good` AS `good`, `studylog`.`easy` AS `easy`, `studylog`.`lapses` AS `lapses`, `studylog`.`learnt` AS `learnt`, `studylog`.`date` AS `date`, `studylog`.`_id` AS `_id`, `studylog`.`timestamp` AS `timestamp` FROM studylog ORDER BY date DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Blocking read on the caller's thread, with the same suspending-transaction check as the
    // write methods.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfNewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "new");
      final int _cursorIndexOfLearning = CursorUtil.getColumnIndexOrThrow(_cursor, "learning");
      final int _cursorIndexOfReview = CursorUtil.getColumnIndexOrThrow(_cursor, "review");
      final int _cursorIndexOfAgain = CursorUtil.getColumnIndexOrThrow(_cursor, "again");
      final int _cursorIndexOfHard = CursorUtil.getColumnIndexOrThrow(_cursor, "hard");
      final int _cursorIndexOfGood = CursorUtil.getColumnIndexOrThrow(_cursor, "good");
      final int _cursorIndexOfEasy = CursorUtil.getColumnIndexOrThrow(_cursor, "easy");
      final int _cursorIndexOfLapses = CursorUtil.getColumnIndexOrThrow(_cursor, "lapses");
      final int _cursorIndexOfLearnt = CursorUtil.getColumnIndexOrThrow(_cursor, "learnt");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // Sized to the row count; an empty table yields an empty list, not null.
      final List<StudyLog> _result = new ArrayList<StudyLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final StudyLog _item = new StudyLog(_tmpDate);
        _item.setDuration(_cursor.getInt(_cursorIndexOfDuration));
        _item.setNewCount(_cursor.getInt(_cursorIndexOfNewCount));
        _item.setLearning(_cursor.getInt(_cursorIndexOfLearning));
        _item.setReview(_cursor.getInt(_cursorIndexOfReview));
        _item.setAgain(_cursor.getInt(_cursorIndexOfAgain));
        _item.setHard(_cursor.getInt(_cursorIndexOfHard));
        _item.setGood(_cursor.getInt(_cursorIndexOfGood));
        _item.setEasy(_cursor.getInt(_cursorIndexOfEasy));
        _item.setLapses(_cursor.getInt(_cursorIndexOfLapses));
        _item.setLearnt(_cursor.getInt(_cursorIndexOfLearnt));
        // The id is read as a long to match the long bound on insert and update.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      // Rows keep the database order: date descending, cut at the limit.
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the statement returned to the pool even when mapping throws.
      _statement.release();
    }
  }
}
