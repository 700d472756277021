/*
 * Maps StudyReview objects to rows of the review table and back, and runs the counts, due-date
 * lookups and clean-up deletes built on that table. The constructor creates one insertion adapter,
 * one update adapter and several shared statements once. The write methods later acquire one of
 * these, bind arguments, execute inside a transaction and release it. Reads build a
 * RoomSQLiteQuery, bind arguments, walk the cursor into StudyReview, RescheduleReview, PhaseCount
 * or LabeledCounter objects, and close it. The four converter fields are shared by all of these
 * paths, so a value written through a converter is read back through the same converter.
 */
package jp.selsadex.kanjisenpai.db;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.selsadex.kanjisenpai.Review;
import jp.selsadex.kanjisenpai.StudyReview;

/**
 * Room DAO over the `review` table. Every write runs in its own transaction, and every read closes
 * its cursor and releases its statement in a finally block.
 */
public final class ReviewDaoImpl implements StudyReviewDao {
  /**
   * The database that every adapter, shared statement and query in this class runs against. Each
   * method calls assertNotSuspendingTransaction on it before touching the data.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole StudyReview rows for insertReview. Its bind method fills the thirteen
   * placeholders in the same column order as its SQL text.
   */
  private final EntityInsertionAdapter<StudyReview> __insertionAdapterOfStudyReview;

  /**
   * Converts between Date and the Long stored in savedNextDate and nextdate, and also converts the
   * Date arguments of the queries. A null result is bound as SQL NULL, and a NULL column reaches
   * toDate as null.
   */
  private final DateConverter __dateConverter = new DateConverter();

  /**
   * Turns the Date[] of lastTimePhase into the text kept in last_time_phase and parses it back on
   * read. countSeenAspects pattern-matches that same text with LIKE.
   */
  private final ReviewDateCodec __dateArrayConverter = new ReviewDateCodec();

  /**
   * Turns the Integer[] of count into the text kept in the count column, and parses it back when
   * rows are read.
   */
  private final AnswerCountsCodec __integerArrayConverter = new AnswerCountsCodec();

  /**
   * Maps Review.Phase to the integer kept in the phase column. fromPhase is used for entity writes
   * and for the phase argument of getDueReviews, and toPhase is used when rows are read.
   */
  private final PhaseCodec __phaseConverter = new PhaseCodec();

  /**
   * Rewrites every column of the row whose _id equals the entity's id; used by updateReview.
   */
  private final EntityDeletionOrUpdateAdapter<StudyReview> __updateAdapterOfStudyReview;

  /**
   * Used only by deleteByPhase; binds termid first, then phase.
   */
  private final SharedSQLiteStatement __deleteByTermAndPhaseQuery;

  /**
   * Used only by deleteById; its single placeholder is the _id.
   */
  private final SharedSQLiteStatement __deleteByIdQuery;

  /**
   * Used only by remove; it has no placeholders and empties the whole table.
   */
  private final SharedSQLiteStatement __deleteAllQuery;

  /**
   * Used only by deleteOrphans.
   */
  private final SharedSQLiteStatement __deleteOrphanTermsQuery;

  /**
   * Used only by deleteSwOrphans.
   */
  private final SharedSQLiteStatement __deleteSwOrphansQuery;

  /**
   * Used only by updateSchedule; it has four placeholders, bound in the order of its SQL text.
   */
  private final SharedSQLiteStatement __updateScheduleQuery;

  /**
   * Only the adapters and shared statements are built here. The methods below acquire and release
   * them, so a statement is reused across calls instead of being rebuilt each time.
   */
  public ReviewDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStudyReview = new EntityInsertionAdapter<StudyReview>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the bind indexes used below. nullif(?, 0) stores an id of 0 as
        // NULL rather than as 0. OR REPLACE means that when a new row clashes with an existing row
        // on a unique key, the old row is deleted and the new one takes its place, so re-inserting
        // a known id overwrites that row.
        return "INSERT OR REPLACE INTO `review` (`termid`,`aspect`,`savedNextDate`,`last_time_phase`,`learningstep`,`count`,`lapses`,`ef`,`interval`,`nextdate`,`phase`,`_id`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StudyReview value) {
        // Each index must match the placeholder position in createQuery. For example, index 12
        // feeds nullif and index 13 feeds timestamp; swapping two binds would silently store
        // values in the wrong columns.
        stmt.bindLong(1, value.getTermid());
        // Nullable values such as aspect, the two dates, the text-encoded arrays and timestamp are
        // checked first, because bindString and bindLong take no null; a null is written with
        // bindNull instead.
        if (value.getAspect() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAspect());
        }
        final Long _tmp = __dateConverter.toTimestamp(value.getSavedNextDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        // lastTimePhase is stored as a single text value produced by the date-array codec, not as
        // a separate table.
        final String _tmp_1 = __dateArrayConverter.formatDates(value.getLastTimePhase());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        stmt.bindLong(5, value.getLearningStep());
        final String _tmp_2 = __integerArrayConverter.formatCounts(value.getCount());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        stmt.bindLong(7, value.getLapses());
        // ef is read back with getFloat, so a value bound here as a double round-trips at float
        // precision.
        stmt.bindDouble(8, value.getEf());
        stmt.bindLong(9, value.getInterval());
        final Long _tmp_3 = __dateConverter.toTimestamp(value.getNextDate());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_3);
        }
        // The phase enum is stored as the integer from fromPhase, the same encoding that the phase
        // arguments of getDueReviews use.
        stmt.bindLong(11, __phaseConverter.fromPhase(value.getPhase()));
        // The raw id goes to index 12, and the SQL's nullif turns 0 into NULL there.
        stmt.bindLong(12, value.getId());
        if (value.getTimestamp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getTimestamp());
        }
      }
    };
    this.__updateAdapterOfStudyReview = new EntityDeletionOrUpdateAdapter<StudyReview>(__db) {
      @Override
      public String createQuery() {
        // The statement sets all thirteen columns and then matches on _id through a fourteenth
        // placeholder. OR REPLACE means that if the new values clash with another row's unique
        // key, that other row is removed so the update can go through.
        return "UPDATE OR REPLACE `review` SET `termid` = ?,`aspect` = ?,`savedNextDate` = ?,`last_time_phase` = ?,`learningstep` = ?,`count` = ?,`lapses` = ?,`ef` = ?,`interval` = ?,`nextdate` = ?,`phase` = ?,`_id` = ?,`timestamp` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StudyReview value) {
        // The SET bindings 1 to 13 follow the same order and null handling as the insertion
        // adapter.
        stmt.bindLong(1, value.getTermid());
        if (value.getAspect() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAspect());
        }
        final Long _tmp = __dateConverter.toTimestamp(value.getSavedNextDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        final String _tmp_1 = __dateArrayConverter.formatDates(value.getLastTimePhase());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        stmt.bindLong(5, value.getLearningStep());
        final String _tmp_2 = __integerArrayConverter.formatCounts(value.getCount());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        stmt.bindLong(7, value.getLapses());
        stmt.bindDouble(8, value.getEf());
        stmt.bindLong(9, value.getInterval());
        final Long _tmp_3 = __dateConverter.toTimestamp(value.getNextDate());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_3);
        }
        stmt.bindLong(11, __phaseConverter.fromPhase(value.getPhase()));
        stmt.bindLong(12, value.getId());
        if (value.getTimestamp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getTimestamp());
        }
        // Index 14 is the WHERE key. It comes from the same getId as index 12, so _id is rewritten
        // to its own value. An entity whose id matches no row changes nothing.
        stmt.bindLong(14, value.getId());
      }
    };
    this.__deleteByTermAndPhaseQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // termid is bound at index 1 and phase at index 2 by deleteByPhase.
        final String _query = "DELETE FROM review WHERE termid = ? AND phase = ?";
        return _query;
      }
    };
    this.__deleteByIdQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM review WHERE _id = ?";
        return _query;
      }
    };
    this.__deleteAllQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM review";
        return _query;
      }
    };
    this.__deleteOrphanTermsQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The left join leaves l.termid NULL for review rows whose termid has no row in list.
        // Those termids are collected, and every review row carrying them is deleted. For example,
        // a term with three review rows and no list row loses all three.
        final String _query = "DELETE FROM review WHERE termid in (select distinct r.termid from review r left join list l on r.termid = l.termid where l.termid IS NULL)";
        return _query;
      }
    };
    this.__deleteSwOrphansQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows whose aspect is sw are touched. Review is joined to term by id, and term to
        // sentence by term and reading. s.term is NULL when no sentence matches, and also when no
        // term row exists, so both kinds of row are deleted.
        final String _query = "DELETE FROM review WHERE _id in (select r._id from review r left join term t on r.termid = t._id left join sentence s on s.term = t.term and s.reading = t.reading where r.aspect = \"sw\" and s.term is null)";
        return _query;
      }
    };
    // These two statements are created but never kept or used.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE review SET nextdate=? + (RANDOM() % 10800000) WHERE nextdate<=?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE review SET nextdate=nextDate+? WHERE nextdate >? AND nextdate <?";
        return _query;
      }
    };
    this.__updateScheduleQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bind order is nextdate, savedNextDate, timestamp and then _id, which is the order
        // updateSchedule follows.
        final String _query = "UPDATE review SET nextdate=?,savedNextDate=?,timestamp=? WHERE _id=?";
        return _query;
      }
    };
  }

  @Override
  public long insertReview(final StudyReview review) {
    // Room refuses a blocking call while a suspending transaction is open on this thread, and this
    // assertion fails fast in that case.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the id reported by the adapter for the row now stored. An insert that replaced an
      // existing row through OR REPLACE still yields the id of the row that is present afterwards.
      final long _result = __insertionAdapterOfStudyReview.insertAndReturnId(review);
      // The transaction is marked successful only if the insert did not throw. Otherwise
      // endTransaction in finally rolls it back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateReview(final StudyReview review) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows the update changed, which is 0 when no row has the
      // entity's id. _total starts at 0, so that case returns 0.
      _total +=__updateAdapterOfStudyReview.handle(review);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the rows for termId whose phase column equals the bound phase value, and returns how
   * many were removed.
   */
  @Override
  public int deleteByPhase(final long termId, final String phase) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts. It is released
    // after endTransaction in finally, so it goes back even when executeUpdateDelete throws.
    final SupportSQLiteStatement _stmt = __deleteByTermAndPhaseQuery.acquire();
    // termid binds to the first placeholder and phase to the second.
    _stmt.bindLong(1, termId);
    if (phase == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, phase);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows deleted, which is 0 when nothing matches.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __deleteByTermAndPhaseQuery.release(_stmt);
    }
  }

  @Override
  public int deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteByIdQuery.acquire();
    // The single placeholder is the _id. Because at most one row has a given _id value, the result
    // is 0 or 1.
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __deleteByIdQuery.release(_stmt);
    }
  }

  @Override
  public int remove() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteAllQuery.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __deleteAllQuery.release(_stmt);
    }
  }

  /**
   * Runs the orphan-term delete defined above and returns the number of rows removed.
   */
  @Override
  public int deleteOrphans() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteOrphanTermsQuery.acquire();
    __db.beginTransaction();
    try {
      // The count covers every review row of each orphaned term, not the number of distinct terms.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __deleteOrphanTermsQuery.release(_stmt);
    }
  }

  @Override
  public int deleteSwOrphans() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteSwOrphansQuery.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of sw rows removed, which is 0 when every sw row still has a matching
      // sentence.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __deleteSwOrphansQuery.release(_stmt);
    }
  }

  /**
   * Rewrites the schedule of one row by `_id`. It returns 1 when the row exists and 0 otherwise.
   */
  @Override
  public int updateSchedule(final long id, final long nextDate, final long savedNextDate,
      final long currentTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateScheduleQuery.acquire();
    // The values are bound in SQL placeholder order. The id goes last because it feeds the WHERE
    // clause.
    _stmt.bindLong(1, nextDate);
    _stmt.bindLong(2, savedNextDate);
    // currentTime is written to the timestamp column, so the row records when it was rescheduled.
    _stmt.bindLong(3, currentTime);
    _stmt.bindLong(4, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __updateScheduleQuery.release(_stmt);
    }
  }

  @Override
  public DataSource.Factory<Integer, StudyReview> get() {
    // The query selects every column, ordered by nextdate ascending. SQLite sorts NULL before any
    // value, so rows with no nextdate come first.
    final String _sql = "SELECT `review`.`termid` AS `termid`, `review`.`aspect` AS `aspect`, `review`.`savedNextDate` AS `savedNextDate`, `review`.`last_time_phase` AS `last_time_phase`, `review`.`learningstep` AS `learningstep`, `review`.`count` AS `count`, `review`.`lapses` AS `lapses`, `review`.`ef` AS `ef`, `review`.`interval` AS `interval`, `review`.`nextdate` AS `nextdate`, `review`.`phase` AS `phase`, `review`.`_id` AS `_id`, `review`.`timestamp` AS `timestamp` FROM review ORDER BY nextdate";
    // The query is acquired once per get() call, and every data source this factory creates reuses
    // it, including ones created after invalidation.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, StudyReview>() {
      @Override
      public LimitOffsetDataSource<StudyReview> create() {
        // LimitOffsetDataSource runs this query with LIMIT/OFFSET for each page and watches the
        // review table. A write to review therefore invalidates the source and makes the paging
        // library create a new one. The false argument makes page loads run outside a transaction.
        return new LimitOffsetDataSource<StudyReview>(__db, _statement, false, "review") {
          @Override
          protected List<StudyReview> convertRows(final Cursor cursor) {
            // Column indexes are looked up by name once per page. A missing column throws an
            // exception instead of reading the wrong field.
            final int _cursorIndexOfTermid = CursorUtil.getColumnIndexOrThrow(cursor, "termid");
            final int _cursorIndexOfAspect = CursorUtil.getColumnIndexOrThrow(cursor, "aspect");
            final int _cursorIndexOfSavedNextDate = CursorUtil.getColumnIndexOrThrow(cursor, "savedNextDate");
            final int _cursorIndexOfLastTimePhase = CursorUtil.getColumnIndexOrThrow(cursor, "last_time_phase");
            final int _cursorIndexOfLearningStep = CursorUtil.getColumnIndexOrThrow(cursor, "learningstep");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(cursor, "count");
            final int _cursorIndexOfLapses = CursorUtil.getColumnIndexOrThrow(cursor, "lapses");
            final int _cursorIndexOfEf = CursorUtil.getColumnIndexOrThrow(cursor, "ef");
            final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(cursor, "interval");
            final int _cursorIndexOfNextDate = CursorUtil.getColumnIndexOrThrow(cursor, "nextdate");
            final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(cursor, "phase");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            // The list is sized from the cursor count, which is the number of rows in the loaded
            // page.
            final List<StudyReview> _result = new ArrayList<StudyReview>(cursor.getCount());
            while (cursor.moveToNext()) {
              final StudyReview _item;
              final long _tmpTermid;
              _tmpTermid = cursor.getLong(_cursorIndexOfTermid);
              final String _tmpAspect;
              _tmpAspect = cursor.getString(_cursorIndexOfAspect);
              final Date _tmpSavedNextDate;
              final Long _tmp;
              // The code checks isNull before reading, because getLong would return 0 for NULL and
              // turn a missing date into the epoch.
              if (cursor.isNull(_cursorIndexOfSavedNextDate)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfSavedNextDate);
              }
              _tmpSavedNextDate = __dateConverter.toDate(_tmp);
              final Date[] _tmpLastTimePhase;
              final String _tmp_1;
              // A NULL last_time_phase reaches parseDates as a null string, and the converter
              // decides what that becomes.
              _tmp_1 = cursor.getString(_cursorIndexOfLastTimePhase);
              _tmpLastTimePhase = __dateArrayConverter.parseDates(_tmp_1);
              final int _tmpLearningStep;
              _tmpLearningStep = cursor.getInt(_cursorIndexOfLearningStep);
              final Integer[] _tmpCount;
              final String _tmp_2;
              _tmp_2 = cursor.getString(_cursorIndexOfCount);
              _tmpCount = __integerArrayConverter.parseCounts(_tmp_2);
              final int _tmpLapses;
              _tmpLapses = cursor.getInt(_cursorIndexOfLapses);
              final float _tmpEf;
              _tmpEf = cursor.getFloat(_cursorIndexOfEf);
              final int _tmpInterval;
              _tmpInterval = cursor.getInt(_cursorIndexOfInterval);
              final Date _tmpNextDate;
              final Long _tmp_3;
              if (cursor.isNull(_cursorIndexOfNextDate)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = cursor.getLong(_cursorIndexOfNextDate);
              }
              _tmpNextDate = __dateConverter.toDate(_tmp_3);
              final Review.Phase _tmpPhase;
              final int _tmp_4;
              _tmp_4 = cursor.getInt(_cursorIndexOfPhase);
              _tmpPhase = __phaseConverter.toPhase(_tmp_4);
              // The constructor takes the eleven data fields; _id and timestamp are set afterwards
              // through setters.
              _item = new StudyReview(_tmpTermid,_tmpAspect,_tmpPhase,_tmpLastTimePhase,_tmpLearningStep,_tmpCount,_tmpLapses,_tmpEf,_tmpInterval,_tmpNextDate,_tmpSavedNextDate);
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              final Long _tmpTimestamp;
              // A NULL timestamp stays null instead of becoming 0.
              if (cursor.isNull(_cursorIndexOfTimestamp)) {
                _tmpTimestamp = null;
              } else {
                _tmpTimestamp = cursor.getLong(_cursorIndexOfTimestamp);
              }
              _item.setTimestamp(_tmpTimestamp);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public RescheduleReview[] getDueReviews(final Date date, final Review.Phase phase) {
    // The query returns rows of one phase whose nextdate is strictly before date, earliest first.
    // A row due exactly at date is not included.
    final String _sql = "SELECT _id, termid, phase, learningstep, nextdate, interval, ef FROM review WHERE nextdate < ? AND phase=? ORDER BY nextdate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Long _tmp = __dateConverter.toTimestamp(date);
    if (_tmp == null) {
      // A null date binds NULL, and nextdate < NULL is never true, so the result is an empty
      // array.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    // The phase is encoded with fromPhase, the same mapping the adapters use when storing it.
    _statement.bindLong(_argIndex, __phaseConverter.fromPhase(phase));
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTermid = CursorUtil.getColumnIndexOrThrow(_cursor, "termid");
      final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
      final int _cursorIndexOfLearningstep = CursorUtil.getColumnIndexOrThrow(_cursor, "learningstep");
      final int _cursorIndexOfNextdate = CursorUtil.getColumnIndexOrThrow(_cursor, "nextdate");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfEf = CursorUtil.getColumnIndexOrThrow(_cursor, "ef");
      // The array is sized from the cursor count, so the loop fills every slot, with _index
      // tracking the next one.
      final RescheduleReview[] _result = new RescheduleReview[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final RescheduleReview _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpTermid;
        _tmpTermid = _cursor.getLong(_cursorIndexOfTermid);
        final int _tmpPhase;
        _tmpPhase = _cursor.getInt(_cursorIndexOfPhase);
        final int _tmpLearningstep;
        _tmpLearningstep = _cursor.getInt(_cursorIndexOfLearningstep);
        final long _tmpNextdate;
        // nextdate is read as a raw long rather than a Date. getLong turns a NULL into 0, but the
        // WHERE clause already excludes NULL nextdate rows.
        _tmpNextdate = _cursor.getLong(_cursorIndexOfNextdate);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final float _tmpEf;
        _tmpEf = _cursor.getFloat(_cursorIndexOfEf);
        _item = new RescheduleReview(_tmpId,_tmpTermid,_tmpPhase,_tmpLearningstep,_tmpNextdate,_tmpInterval,_tmpEf);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long countSeenAspects(final long termId) {
    // The query counts the term's rows whose last_time_phase text does not end in ",0,0". A row
    // with NULL last_time_phase is also left out, because NOT LIKE on NULL yields NULL.
    final String _sql = "select count(*) from review where termid=? and last_time_phase not like \"%,0,0\"";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, termId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // An aggregate query always returns one row, so the 0 branch covers only an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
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
  public int countNew() {
    // The number of distinct reviewed terms in studied lists; 0 when no studied list holds one.
    final String _sql = "select count(distinct r.termid) from review r, list l, listinfo li  where r.termid= l.termid and li._id= l.listid and li.studying= 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // The comma joins are inner joins, so a term appears once per studied list that holds it.
        // DISTINCT collapses these duplicates; for example, one term in two studied lists with
        // three review rows counts as 1.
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
  public long countMastered(final long listId) {
    // Rows of the list's terms with phase below 3 are grouped by term. A term is counted when
    // twice its row count equals the sum of its phases. For example, phases 2 and 2 give count 2
    // and sum 4, so the term is counted; phases 2 and 1 give sum 3, so it is not. Phase 3 rows are
    // dropped before grouping.
    final String _sql = "select count(*) from (select count(r.phase),sum(r.phase) from review as r, list l where l.termid = r.termid and l.listid =? and r.phase < 3 group by r.termid  having count(r.phase) * 2 == sum(r.phase))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The listid selects which list's terms are grouped. A list with no matching review rows
    // yields 0.
    _statement.bindLong(1, listId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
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
  public long countIgnored(final long listId) {
    // The query counts distinct terms of the list that have at least one review row with phase 3.
    // A term with two such rows counts once. A term with one phase-3 row and others at phase 2 is
    // counted here and also in countMastered, whose grouping ignores phase-3 rows.
    final String _sql = "SELECT count(*) FROM (SELECT DISTINCT l.termid FROM review AS r, list l WHERE l.termid = r.termid AND l.listid=? AND r.phase = 3)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, listId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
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
  public long countLearning(final long listId) {
    // This uses the same grouping as countMastered with the opposite test. Among terms of the list
    // with at least one row below phase 3, each term lands in exactly one of the two counts. For
    // example, phases 2 and 0 give count 2 and sum 2, and 4 != 2, so the term counts here.
    final String _sql = "SELECT count(*) FROM (SELECT count(r.phase),sum(r.phase) FROM review AS r, list l WHERE l.termid = r.termid AND l.listid =? AND r.phase < 3 GROUP BY r.termid HAVING count(r.phase) * 2 != sum(r.phase))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, listId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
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
  public RescheduleReview[] getReviewsBetween(final Date startDate, final Date endDate) {
    // The range is half-open: startDate is the inclusive lower bound and endDate is the
    // exclusive upper bound. If either argument is null, nothing is returned.
    final String _sql = "SELECT _id, termid, phase, learningstep, nextdate, interval, ef FROM review WHERE nextdate >= ? AND nextdate < ? ORDER BY nextdate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // startDate and endDate are converted the same way stored nextdate values are, so both sides
    // compare in the same units.
    final Long _tmp = __dateConverter.toTimestamp(startDate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1 = __dateConverter.toTimestamp(endDate);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTermid = CursorUtil.getColumnIndexOrThrow(_cursor, "termid");
      final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
      final int _cursorIndexOfLearningstep = CursorUtil.getColumnIndexOrThrow(_cursor, "learningstep");
      final int _cursorIndexOfNextdate = CursorUtil.getColumnIndexOrThrow(_cursor, "nextdate");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfEf = CursorUtil.getColumnIndexOrThrow(_cursor, "ef");
      // Rows are mapped exactly as in getDueReviews. The array length equals the number of rows in
      // range, which is 0 when none fall inside.
      final RescheduleReview[] _result = new RescheduleReview[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final RescheduleReview _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpTermid;
        _tmpTermid = _cursor.getLong(_cursorIndexOfTermid);
        final int _tmpPhase;
        _tmpPhase = _cursor.getInt(_cursorIndexOfPhase);
        final int _tmpLearningstep;
        _tmpLearningstep = _cursor.getInt(_cursorIndexOfLearningstep);
        final long _tmpNextdate;
        _tmpNextdate = _cursor.getLong(_cursorIndexOfNextdate);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final float _tmpEf;
        _tmpEf = _cursor.getFloat(_cursorIndexOfEf);
        _item = new RescheduleReview(_tmpId,_tmpTermid,_tmpPhase,_tmpLearningstep,_tmpNextdate,_tmpInterval,_tmpEf);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PhaseCount> countDueByPhase(final Date when) {
    // The result has one PhaseCount per phase value that has rows due before when. A phase with no
    // due rows has no entry instead of a zero entry.
    final String _sql = "SELECT phase,count(*) as count FROM review WHERE nextdate < ? GROUP BY phase";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    final Long _tmp = __dateConverter.toTimestamp(when);
    if (_tmp == null) {
      // A null when binds NULL, so no row passes the test and the list is empty.
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
      // The alias count in the SQL is the name looked up here, so renaming one side alone would
      // make getColumnIndexOrThrow throw.
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final List<PhaseCount> _result = new ArrayList<PhaseCount>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhaseCount _item;
        final int _tmpPhase;
        _tmpPhase = _cursor.getInt(_cursorIndexOfPhase);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _item = new PhaseCount(_tmpPhase,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long countDueBefore(final long today) {
    // today is compared directly with the stored nextdate. It must therefore be in the same units
    // that DateConverter.toTimestamp writes, since no conversion happens here.
    final String _sql = "select count(*) from review where nextdate < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, today);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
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
  public int countDue(final int phase, final long nextDate, final String excludedAspects,
      final List<String> aspects) {
    // The SQL is built at call time because the IN list needs one placeholder per entry of
    // aspects.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM review WHERE phase != ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND aspect IN (");
    // A null aspects list throws a NullPointerException here, before any query runs.
    final int _inputSize = aspects.size();
    // appendPlaceholders writes one comma-separated ? per aspect.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND nextDate < ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND aspect NOT LIKE ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // For two aspects, the layout is phase at 1, aspects at 2 and 3, nextDate at 4 and
    // excludedAspects at 5, which gives 1 + 2 + 1 + 1 = 5 arguments.
    final int _argCount = 1 + _inputSize + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, phase);
    _argIndex = 2;
    // Aspects are bound in list order starting at index 2. A null entry binds NULL, which the IN
    // test never matches.
    for (String _item : aspects) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The index is recomputed from _inputSize rather than taken from the loop counter; both give
    // the slot right after the last aspect.
    _argIndex = 1 + _inputSize + 1;
    _statement.bindLong(_argIndex, nextDate);
    _argIndex = 1 + _inputSize + 1 + 1;
    // A null excludedAspects makes NOT LIKE yield NULL for every row, so the count is 0.
    if (excludedAspects == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, excludedAspects);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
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
  public Long findIdBy(final long termid, final String aspect) {
    // No ORDER BY is given, so when several rows share termid and aspect, the _id returned is
    // whichever SQLite yields first.
    final String _sql = "SELECT _id FROM review WHERE termid=? AND aspect=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, termid);
    _argIndex = 2;
    // A null aspect binds NULL, and aspect = NULL is never true, so the method returns null.
    if (aspect == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, aspect);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // The method returns null when no row matches, which callers can tell apart from an id.
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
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
  public List<LabeledCounter> countByDay() {
    // nextdate / 1000 is integer division from milliseconds to whole seconds, as unixepoch
    // expects, and localtime groups rows by the device's local calendar day. ORDER BY runs before
    // LIMIT, so only the 60 earliest days are returned. Rows with NULL nextdate share a NULL
    // label, which sorts first.
    final String _sql = "SELECT strftime(\"%Y-%m-%d\", nextdate / 1000, 'unixepoch', 'localtime') year_month, count(*) num_dates FROM review GROUP BY year_month ORDER BY year_month LIMIT 60";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The SQL aliases year_month and num_dates are the names looked up here, so the aliases and
      // these lookups must change together.
      final int _cursorIndexOfYearMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "year_month");
      final int _cursorIndexOfNumDates = CursorUtil.getColumnIndexOrThrow(_cursor, "num_dates");
      final List<LabeledCounter> _result = new ArrayList<LabeledCounter>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LabeledCounter _item;
        // LabeledCounter is created empty and filled through its setters, one per returned day.
        _item = new LabeledCounter();
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfYearMonth);
        _item.setLabel(_tmpLabel);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfNumDates);
        _item.setCount(_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StudyReview> getReviewsForTerm(final long termid) {
    // Every column of each review row for the term is read and mapped as in get(). There is no
    // ORDER BY, and the list is empty when the term has no rows.
    final String _sql = "SELECT `review`.`termid` AS `termid`, `review`.`aspect` AS `aspect`, `review`.`savedNextDate` AS `savedNextDate`, `review`.`last_time_phase` AS `last_time_phase`, `review`.`learningstep` AS `learningstep`, `review`.`count` AS `count`, `review`.`lapses` AS `lapses`, `review`.`ef` AS `ef`, `review`.`interval` AS `interval`, `review`.`nextdate` AS `nextdate`, `review`.`phase` AS `phase`, `review`.`_id` AS `_id`, `review`.`timestamp` AS `timestamp` FROM review WHERE termid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, termid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTermid = CursorUtil.getColumnIndexOrThrow(_cursor, "termid");
      final int _cursorIndexOfAspect = CursorUtil.getColumnIndexOrThrow(_cursor, "aspect");
      final int _cursorIndexOfSavedNextDate = CursorUtil.getColumnIndexOrThrow(_cursor, "savedNextDate");
      final int _cursorIndexOfLastTimePhase = CursorUtil.getColumnIndexOrThrow(_cursor, "last_time_phase");
      final int _cursorIndexOfLearningStep = CursorUtil.getColumnIndexOrThrow(_cursor, "learningstep");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfLapses = CursorUtil.getColumnIndexOrThrow(_cursor, "lapses");
      final int _cursorIndexOfEf = CursorUtil.getColumnIndexOrThrow(_cursor, "ef");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfNextDate = CursorUtil.getColumnIndexOrThrow(_cursor, "nextdate");
      final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // The list is sized from the cursor count, so it holds exactly one StudyReview per row of
      // the term.
      final List<StudyReview> _result = new ArrayList<StudyReview>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StudyReview _item;
        final long _tmpTermid;
        _tmpTermid = _cursor.getLong(_cursorIndexOfTermid);
        final String _tmpAspect;
        _tmpAspect = _cursor.getString(_cursorIndexOfAspect);
        final Date _tmpSavedNextDate;
        final Long _tmp;
        // savedNextDate and nextdate are checked with isNull, so NULL stays a null Date instead of
        // the epoch.
        if (_cursor.isNull(_cursorIndexOfSavedNextDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfSavedNextDate);
        }
        _tmpSavedNextDate = __dateConverter.toDate(_tmp);
        final Date[] _tmpLastTimePhase;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfLastTimePhase);
        _tmpLastTimePhase = __dateArrayConverter.parseDates(_tmp_1);
        final int _tmpLearningStep;
        _tmpLearningStep = _cursor.getInt(_cursorIndexOfLearningStep);
        final Integer[] _tmpCount;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfCount);
        _tmpCount = __integerArrayConverter.parseCounts(_tmp_2);
        final int _tmpLapses;
        _tmpLapses = _cursor.getInt(_cursorIndexOfLapses);
        final float _tmpEf;
        _tmpEf = _cursor.getFloat(_cursorIndexOfEf);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final Date _tmpNextDate;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfNextDate)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfNextDate);
        }
        _tmpNextDate = __dateConverter.toDate(_tmp_3);
        final Review.Phase _tmpPhase;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfPhase);
        _tmpPhase = __phaseConverter.toPhase(_tmp_4);
        // The id and timestamp are applied after construction, as in the paging mapper.
        _item = new StudyReview(_tmpTermid,_tmpAspect,_tmpPhase,_tmpLastTimePhase,_tmpLearningStep,_tmpCount,_tmpLapses,_tmpEf,_tmpInterval,_tmpNextDate,_tmpSavedNextDate);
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
  public List<StudyReview> queryReviews(final int excludedPhase, final long until, final int limit,
      final String excludedAspects, final List<String> aspects) {
    // The SQL is built at call time because the IN list needs one placeholder per entry of
    // aspects. A null aspects list throws at size() below.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    // SELECT * is safe to map because columns are looked up by name below. The table's column
    // order does not matter, but a renamed column makes getColumnIndexOrThrow throw.
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM review WHERE phase != ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND aspect IN (");
    final int _inputSize = aspects.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND nextDate < ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND aspect NOT LIKE ");
    _stringBuilder.append("?");
    // Rows are sorted by nextdate before LIMIT, so the earliest due rows are returned. In SQLite a
    // negative limit means no limit.
    _stringBuilder.append(" ORDER BY nextdate ASC LIMIT ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // For two aspects, the layout is excludedPhase at 1, aspects at 2 and 3, until at 4,
    // excludedAspects at 5 and limit at 6, which gives 6 arguments.
    final int _argCount = 1 + _inputSize + 1 + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, excludedPhase);
    _argIndex = 2;
    // Aspects are bound from index 2 in list order. A null entry binds NULL, which never matches
    // the IN test.
    for (String _item : aspects) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    _argIndex = 1 + _inputSize + 1;
    // until is compared with the stored nextdate without conversion, so it must be in the same
    // units that toTimestamp produces.
    _statement.bindLong(_argIndex, until);
    _argIndex = 1 + _inputSize + 1 + 1;
    // A null `excludedAspects` makes NOT LIKE yield NULL for every row, so no rows are returned.
    if (excludedAspects == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, excludedAspects);
    }
    _argIndex = 1 + _inputSize + 1 + 1 + 1;
    // The limit is bound like any other value, so the same compiled shape serves every page size.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTermid = CursorUtil.getColumnIndexOrThrow(_cursor, "termid");
      final int _cursorIndexOfAspect = CursorUtil.getColumnIndexOrThrow(_cursor, "aspect");
      final int _cursorIndexOfSavedNextDate = CursorUtil.getColumnIndexOrThrow(_cursor, "savedNextDate");
      final int _cursorIndexOfLastTimePhase = CursorUtil.getColumnIndexOrThrow(_cursor, "last_time_phase");
      final int _cursorIndexOfLearningStep = CursorUtil.getColumnIndexOrThrow(_cursor, "learningstep");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfLapses = CursorUtil.getColumnIndexOrThrow(_cursor, "lapses");
      final int _cursorIndexOfEf = CursorUtil.getColumnIndexOrThrow(_cursor, "ef");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfNextDate = CursorUtil.getColumnIndexOrThrow(_cursor, "nextdate");
      final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // The list is sized from the cursor count, which is at most limit rows when the limit is
      // non-negative.
      final List<StudyReview> _result = new ArrayList<StudyReview>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StudyReview _item_1;
        final long _tmpTermid;
        _tmpTermid = _cursor.getLong(_cursorIndexOfTermid);
        final String _tmpAspect;
        _tmpAspect = _cursor.getString(_cursorIndexOfAspect);
        final Date _tmpSavedNextDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfSavedNextDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfSavedNextDate);
        }
        _tmpSavedNextDate = __dateConverter.toDate(_tmp);
        final Date[] _tmpLastTimePhase;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfLastTimePhase);
        _tmpLastTimePhase = __dateArrayConverter.parseDates(_tmp_1);
        final int _tmpLearningStep;
        _tmpLearningStep = _cursor.getInt(_cursorIndexOfLearningStep);
        final Integer[] _tmpCount;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfCount);
        _tmpCount = __integerArrayConverter.parseCounts(_tmp_2);
        final int _tmpLapses;
        _tmpLapses = _cursor.getInt(_cursorIndexOfLapses);
        final float _tmpEf;
        _tmpEf = _cursor.getFloat(_cursorIndexOfEf);
        final int _tmpInterval;
        _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
        final Date _tmpNextDate;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfNextDate)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfNextDate);
        }
        _tmpNextDate = __dateConverter.toDate(_tmp_3);
        final Review.Phase _tmpPhase;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfPhase);
        // The stored integer goes through toPhase, which reverses the fromPhase encoding used on
        // write.
        _tmpPhase = __phaseConverter.toPhase(_tmp_4);
        _item_1 = new StudyReview(_tmpTermid,_tmpAspect,_tmpPhase,_tmpLastTimePhase,_tmpLearningStep,_tmpCount,_tmpLapses,_tmpEf,_tmpInterval,_tmpNextDate,_tmpSavedNextDate);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // A NULL timestamp stays null here, matching how the adapters bind a null timestamp as
        // NULL.
        _item_1.setTimestamp(_tmpTimestamp);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
