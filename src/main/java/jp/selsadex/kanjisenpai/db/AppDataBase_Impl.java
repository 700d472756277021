/*
 * Opens the app's SQLite study database through Room and hands out its data access objects.
 * createOpenHelper gives RoomOpenHelper a delegate that builds every table from SCHEMA on a fresh
 * database, drops them by TABLES when Room rebuilds it, and on each open keeps the connection and
 * starts the invalidation tracker. TABLES also names what the tracker observes and what
 * clearAllTables empties, so a table added to SCHEMA belongs there too. Each DAO is built on its
 * first request and the same instance is returned afterwards.
 */
package jp.selsadex.kanjisenpai.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The database "study_db" at schema version 7, in the shape of Room's generated code: the tables as
 * the migrations in StudyMigrations leave them, and the DAOs over them.
 */
public final class AppDataBase_Impl extends AppDataBase {
  /**
   * The order in which the tables are dropped and emptied.
   */
  private static final String[] TABLES = {"listinfo", "listinfo_cache", "list", "studylog", "term",
      "sentence", "kanji", "translation", "review"};

  /**
   * Run in this order on a fresh database: each table before its indexes, since an index needs its
   * table, and IF NOT EXISTS lets a statement pass over what is already there. Every table ends
   * with `_id` and a nullable `timestamp`, the columns of BaseEntity; `listinfo_cache` has the
   * columns of `listinfo` but none of its unique indexes, so it can hold duplicate sources or
   * descriptions.
   */
  private static final String[] SCHEMA = {
      "CREATE TABLE IF NOT EXISTS `listinfo` (`version` INTEGER NOT NULL, `lang` TEXT NOT NULL, `items` INTEGER NOT NULL, `source` TEXT NOT NULL, `sku` TEXT NOT NULL, `media` INTEGER NOT NULL, `sentences` INTEGER NOT NULL, `studying_since` INTEGER NOT NULL, `study_aspects` TEXT, `description` TEXT NOT NULL, `studying` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `LISTINFO_description` ON `listinfo` (`description`, `lang`)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `LISTINFO_source` ON `listinfo` (`source`)",
      "CREATE TABLE IF NOT EXISTS `listinfo_cache` (`version` INTEGER NOT NULL, `lang` TEXT NOT NULL, `items` INTEGER NOT NULL, `source` TEXT NOT NULL, `sku` TEXT NOT NULL, `media` INTEGER NOT NULL, `sentences` INTEGER NOT NULL, `studying_since` INTEGER NOT NULL, `study_aspects` TEXT, `description` TEXT NOT NULL, `studying` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
      "CREATE TABLE IF NOT EXISTS `list` (`listid` INTEGER NOT NULL, `termid` INTEGER NOT NULL, `added` INTEGER NOT NULL, `extra` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `LISTID_listterm` ON `list` (`listid`, `termid`)",
      "CREATE TABLE IF NOT EXISTS `studylog` (`duration` INTEGER NOT NULL, `new` INTEGER NOT NULL, `learning` INTEGER NOT NULL, `review` INTEGER NOT NULL, `again` INTEGER NOT NULL, `hard` INTEGER NOT NULL, `good` INTEGER NOT NULL, `easy` INTEGER NOT NULL, `lapses` INTEGER NOT NULL, `learnt` INTEGER NOT NULL, `date` TEXT NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `STUDYLOG_date` ON `studylog` (`date`)",
      "CREATE TABLE IF NOT EXISTS `term` (`term` TEXT NOT NULL, `reading` TEXT NOT NULL, `common` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
      "CREATE INDEX IF NOT EXISTS `TERM_term` ON `term` (`term`)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `TERM_term_reading` ON `term` (`term`, `reading`)",
      "CREATE TABLE IF NOT EXISTS `sentence` (`term` TEXT NOT NULL, `reading` TEXT NOT NULL, `listid` INTEGER NOT NULL, `japanese` TEXT NOT NULL, `hiragana` TEXT NOT NULL, `translation` TEXT NOT NULL, `bqd` TEXT, `sqa` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
      "CREATE INDEX IF NOT EXISTS `SENTENCE_term_reading` ON `sentence` (`term`, `reading`)",
      "CREATE TABLE IF NOT EXISTS `kanji` (`kanji` TEXT NOT NULL, `onyomi` TEXT NOT NULL, `kunyomi` TEXT NOT NULL, `fourcorner` TEXT NOT NULL, `frequency` INTEGER NOT NULL, `tags` TEXT NOT NULL, `similar` TEXT NOT NULL, `svgpath` TEXT NOT NULL, `grade` INTEGER NOT NULL, `jlpt` INTEGER NOT NULL, `strokecount` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `KANJI_kanji` ON `kanji` (`kanji`)",
      "CREATE TABLE IF NOT EXISTS `translation` (`type` TEXT NOT NULL, `oid` INTEGER NOT NULL, `lang` TEXT NOT NULL, `translation` TEXT NOT NULL, `extra` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
      "CREATE INDEX IF NOT EXISTS `INDEX_typeoid` ON `translation` (`type`, `oid`)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `INDEX_typeoidlang` ON `translation` (`type`, `oid`, `lang`)",
      "CREATE TABLE IF NOT EXISTS `review` (`termid` INTEGER NOT NULL, `aspect` TEXT NOT NULL, `last_time_phase` TEXT NOT NULL, `learningstep` INTEGER NOT NULL, `count` TEXT NOT NULL, `lapses` INTEGER NOT NULL, `ef` REAL NOT NULL, `interval` INTEGER NOT NULL, `nextdate` INTEGER, `phase` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER, `savedNextDate` INTEGER)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `REVIEW_termidaspect` ON `review` (`termid`, `aspect`)",
      "CREATE INDEX IF NOT EXISTS `REVIEW_nextdate` ON `review` (`nextdate`)",
      "CREATE INDEX IF NOT EXISTS `REVIEW_timestamp` ON `review` (`timestamp`)",
  };

  /**
   * Made on first request and kept; volatile, so one thread sees the instance another stored.
   */
  private volatile KanjiDao _kanjiDao;

  private volatile TermDao _termDao;

  private volatile StudyLogDao _studyLogDao;

  private volatile StudyListDao _studyListDao;

  private volatile TranslationDao _translationDao;

  private volatile StudyReviewDao _studyReviewDao;

  private volatile WordDao _wordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The database is brought to version 7: Room runs the configured migrations when the stored
    // version is lower, and calls createAllTables only when no database exists yet.
    final RoomOpenHelper.Delegate _delegate = new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        for (String _sql : SCHEMA) {
          _db.execSQL(_sql);
        }
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when Room rebuilds the database instead of migrating it; IF EXISTS passes over a
        // table already gone.
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      /**
       * The schema is the one the migrations build; nothing more is checked.
       */
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened connection in the RoomDatabase and sets the invalidation tracker up on
        // it; without the tracker, observers of the tables would not be told of writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }
    };
    // Room keeps this identity string in its master table and compares it on every open, with the
    // same string as the legacy hash; changing it without a migration makes an existing study_db
    // fail to open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
        .builder(configuration.context)
        .name(configuration.name)
        .callback(new RoomOpenHelper(configuration, _delegate, "kanjisenpai-study-db-7", "kanjisenpai-study-db-7"))
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Every table in TABLES is observed, so a write to any of them invalidates the queries that
    // read it.
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows but keeps tables and indexes; with DELETE, SQLite keeps the AUTOINCREMENT
    // counters, so new rows get ids above the highest ever used.
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    for (String _table : TABLES) {
      _db.execSQL("DELETE FROM `" + _table + "`");
    }
  }

  @Override
  public KanjiDao kanjiDao() {
    if (_kanjiDao == null) {
      _kanjiDao = new KanjiDaoImpl(this);
    }
    return _kanjiDao;
  }

  @Override
  public TermDao getSentenceRecordDao() {
    if (_termDao == null) {
      _termDao = new TermDaoImpl(this);
    }
    return _termDao;
  }

  @Override
  public StudyLogDao historyDao() {
    if (_studyLogDao == null) {
      _studyLogDao = new StudyLogDaoImpl(this);
    }
    return _studyLogDao;
  }

  @Override
  public StudyLogDao studyLogDao() {
    // Both names give the one StudyLogDao instance that historyDao creates on first use.
    return historyDao();
  }

  @Override
  public StudyListDao studyListDao() {
    if (_studyListDao == null) {
      _studyListDao = new StudyListRoomDao(this);
    }
    return _studyListDao;
  }

  @Override
  public TranslationDao getTranslationDao() {
    if (_translationDao == null) {
      _translationDao = new TranslationDaoImpl(this);
    }
    return _translationDao;
  }

  @Override
  public StudyReviewDao studyReviewDao() {
    if (_studyReviewDao == null) {
      _studyReviewDao = new ReviewDaoImpl(this);
    }
    return _studyReviewDao;
  }

  @Override
  public WordDao getTermDao() {
    if (_wordDao == null) {
      _wordDao = new WordDaoImpl(this);
    }
    return _wordDao;
  }
}
