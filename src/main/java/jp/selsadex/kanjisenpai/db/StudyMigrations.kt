/*
 * Defines the Room migrations of the study database from version 1 to 7 and hands them out through
 * getter functions, which Java sees as static methods of StudyMigrations. Adding a column uses
 * ALTER TABLE. Changing column types or constraints uses recreateTable or recreateTableCopying,
 * which drop the named indexes, create a _tmp table, copy the rows across, drop the old table and
 * rename the new one into place. Each migration then recreates its indexes itself, because none
 * survive the rebuild.
 */
@file:JvmName("StudyMigrations")

package jp.selsadex.kanjisenpai.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import jp.selsadex.kanjisenpai.app.FileLogger

/**
 * listinfo and listinfo_cache get the same column so the two tables stay alike; old rows hold
 * null.
 */
private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE listinfo ADD study_aspects TEXT")
        database.execSQL("ALTER TABLE listinfo_cache ADD study_aspects TEXT")
    }
}

private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE listinfo ADD sentences INT")
        database.execSQL("ALTER TABLE listinfo_cache ADD sentences INT")
        // ALTER TABLE ADD leaves existing rows null, so each list is given a sentences count of 0.
        database.execSQL("UPDATE listinfo set sentences = 0")
        database.execSQL("UPDATE listinfo_cache set sentences = 0")
        database.execSQL("CREATE TABLE sentence (`term` TEXT, `reading` TEXT, `listid` INTEGER, `japanese` TEXT, `hiragana` TEXT, `translation` TEXT, `bqd` TEXT, `sqa` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)")
        database.logTableSchema("sentence")
        database.execSQL("CREATE INDEX `SENTENCE_term_reading` ON sentence (`term`, `reading`)")
    }
}

/**
 * Recreates the listinfo, listinfo_cache and studylog tables with their current schemas.
 */
private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        FileLogger.instance.logDebug("StudyDatabase", "Migration 3->4")
        // One schema serves both listinfo and listinfo_cache so they keep identical columns; the
        // field list names every column of that schema, so rows copy across by name.
        fun recreateListTable(db: SupportSQLiteDatabase, tableName: String, dropIndex: Array<String>) {
            db.recreateTable(
                tableName,
                "(`description` TEXT, `version` INTEGER, `studying` INTEGER, `lang` TEXT, `studying_since` INTEGER, `items` INTEGER, `source` TEXT, `sku` TEXT, `media` INTEGER, `sentences` INTEGER, `study_aspects` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
                "description, version, studying, lang, studying_since, items, source, sku, media, sentences, study_aspects, `_id`, timestamp",
                dropIndex
            )
        }
        recreateListTable(database, "listinfo", arrayOf("LISTINFO_description", "LISTINFO_source"))
        // listinfo_cache has no indexes, so the empty array issues no DROP INDEX.
        recreateListTable(database, "listinfo_cache", arrayOf<String>())
        // listinfo
        database.execSQL("CREATE UNIQUE INDEX `LISTINFO_description` ON listinfo (`description`, `lang`)")
        // Unique on source, so getStudyListBySource can find at most one list, and an insert that
        // repeats a source fails.
        database.execSQL("CREATE UNIQUE INDEX `LISTINFO_source` ON listinfo (`source`)")

        // Every column but timestamp becomes NOT NULL, so an old row with a null in one of them
        // makes the copy, and with it the migration, fail.
        database.recreateTable("studylog",
        "(`duration` INTEGER NOT NULL, `new` INTEGER NOT NULL, `learning` INTEGER NOT NULL, `review` INTEGER NOT NULL, `again` INTEGER NOT NULL, `hard` INTEGER NOT NULL, `good` INTEGER NOT NULL, `easy` INTEGER NOT NULL, `lapses` INTEGER NOT NULL, `learnt` INTEGER NOT NULL, `date` TEXT NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
        "duration, new, learning, review, again, hard, good, easy, lapses, learnt, date, `_id`, timestamp", arrayOf("STUDYLOG_date"))
        // At most one log row per date.
        database.execSQL("CREATE UNIQUE INDEX `STUDYLOG_date` ON `studylog` (`date`)")
    }
}

/**
 * Recreates the listinfo, listinfo_cache and list tables with non-null columns.
 */
private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        FileLogger.instance.logDebug("StudyDatabase", "Migration 4->5")
        // The new schema lists its columns in a different order from before; the copy names them,
        // so values still land in the right columns.
        fun recreateListTable(db: SupportSQLiteDatabase, tableName: String, dropIndex: Array<String>) {
            db.recreateTable(
                tableName,
                "(`version` INTEGER NOT NULL, `lang` TEXT NOT NULL, `items` INTEGER NOT NULL, `source` TEXT NOT NULL, `sku` TEXT NOT NULL, `media` INTEGER NOT NULL, `sentences` INTEGER NOT NULL, `studying_since` INTEGER NOT NULL, `study_aspects` TEXT, `description` TEXT NOT NULL, `studying` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
                "version, lang, items, source, sku, media, sentences, studying_since, study_aspects, description, studying, `_id`, timestamp",
                dropIndex
            )
        }
        recreateListTable(database, "listinfo", arrayOf("LISTINFO_description", "LISTINFO_source"))
        recreateListTable(database, "listinfo_cache", arrayOf<String>())
        // listinfo
        database.execSQL("CREATE UNIQUE INDEX `LISTINFO_description` ON listinfo (`description`, `lang`)")
        database.execSQL("CREATE UNIQUE INDEX `LISTINFO_source` ON listinfo (`source`)")


        // list
        database.recreateTable("list",
        "(`listid` INTEGER NOT NULL, `termid` INTEGER NOT NULL, `added` INTEGER NOT NULL, `extra` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
        "listid, termid, added, extra, _id, timestamp", arrayOf("LISTID_listterm"))
        // Allows one row per list and term, which is why getListTerm returns at most one row and
        // insertListTerm refuses duplicates.
        database.execSQL("CREATE UNIQUE INDEX `LISTID_listterm` ON list (`listid`, `termid`)")
    }
}

/**
 * Changed several fields to be non-null.
 */
private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        FileLogger.instance.logDebug("StudyDatabase", "Migration 5->6")


        // term
        database.recreateTable("term",
          "(`term` TEXT NOT NULL, `reading` TEXT NOT NULL, `common` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
          "term, reading, common, `_id`, timestamp", arrayOf("TERM_term", "TERM_term_reading"))
        // term gets a plain index for lookups by term and a unique one on term with reading.
        database.execSQL("CREATE  INDEX `TERM_term` ON term (`term`)")
        database.execSQL("CREATE UNIQUE INDEX `TERM_term_reading` ON term (`term`, `reading`)")


        // sentence
        database.recreateTable("sentence",
            "(`term` TEXT NOT NULL, `reading` TEXT NOT NULL, `listid` INTEGER NOT NULL, `japanese` TEXT NOT NULL, `hiragana` TEXT NOT NULL, `translation` TEXT NOT NULL, `bqd` TEXT, `sqa` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
            "term, reading, listid, japanese, hiragana, translation, bqd, sqa, _id, timestamp", arrayOf("SENTENCE_term_reading"))
        database.execSQL("CREATE  INDEX `SENTENCE_term_reading` ON sentence (`term`, `reading`)")


        // kanji
        database.recreateTable("kanji",
        "(`kanji` TEXT NOT NULL, `onyomi` TEXT NOT NULL, `kunyomi` TEXT NOT NULL, `fourcorner` TEXT NOT NULL, `frequency` INTEGER NOT NULL, `tags` TEXT NOT NULL, `similar` TEXT NOT NULL, `svgpath` TEXT NOT NULL, `grade` INTEGER NOT NULL, `jlpt` INTEGER NOT NULL, `strokecount` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
        "kanji, onyomi, kunyomi, fourcorner, frequency, tags, similar, svgpath, grade, jlpt, strokecount, _id, timestamp", arrayOf("KANJI_kanji"))
        database.execSQL("CREATE UNIQUE INDEX `KANJI_kanji` ON kanji (`kanji`)")


        // translation
        database.recreateTable("translation",
            "(`type` TEXT NOT NULL, `oid` INTEGER NOT NULL, `lang` TEXT NOT NULL, `translation` TEXT NOT NULL, `extra` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
            "type, oid, lang, translation, extra, _id, timestamp", arrayOf("INDEX_typeoid", "INDEX_typeoidlang"))
        // A translation is unique per type, oid and lang; the shorter index serves lookups that do
        // not give a lang.
        database.execSQL("CREATE  INDEX `INDEX_typeoid` ON translation (`type`, `oid`)")
        database.execSQL("CREATE UNIQUE INDEX `INDEX_typeoidlang` ON translation (`type`, `oid`, `lang`)")


        // review
        val columnListConcat = ColumnListConcat
        // The old split columns fold into text fields: a row with ltnew 3, ltlearning null and
        // ltreview 5 gets last_time_phase '3,0,5', and the four answer counts join the same way
        // into count. The select and into lists each hold twelve entries, matched by position.
        database.recreateTableCopying("review",
        "(`termid` INTEGER NOT NULL, `aspect` TEXT NOT NULL, `last_time_phase` TEXT NOT NULL, `learningstep` INTEGER NOT NULL, `count` TEXT NOT NULL, `lapses` INTEGER NOT NULL, `ef` REAL NOT NULL, `interval` INTEGER NOT NULL, `nextdate` INTEGER, `phase` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)",
        "termid, aspect, "+columnListConcat("ltnew", "ltlearning", "ltreview")+", learningstep, "+columnListConcat("countagain", "counthard", "countgood", "counteasy")+", lapses, ef, interval, nextdate, phase, _id, timestamp",
        "termid, aspect, last_time_phase, learningstep, count, lapses, ef, interval, nextdate, phase, _id, timestamp", arrayOf("REVIEW_termidaspect", "REVIEW_nextdate", "REVIEW_timestamp"))
        database.execSQL("CREATE UNIQUE INDEX `REVIEW_termidaspect` ON review (`termid`, `aspect`)")
        database.execSQL("CREATE  INDEX `REVIEW_nextdate` ON review (`nextdate`)")
        database.execSQL("CREATE  INDEX `REVIEW_timestamp` ON review (`timestamp`)")
    }
}

/**
 * Adds the savedNextDate column to review.
 */
private val MIGRATION_6_7: Migration = object : Migration(6, 7) {
    // Existing reviews get null in savedNextDate, since the column has no default.
    override fun migrate(database: SupportSQLiteDatabase) {
        FileLogger.instance.logDebug("StudyDatabase", "Migration "+MIGRATION_1_2+"->"+MIGRATION_2_3)
        database.execSQL("ALTER TABLE review ADD savedNextDate INTEGER")
    }
}

/**
 * The migrations themselves stay private, so these getters are the only way to reach them from
 * outside the file.
 */
fun getMigration1To2(): Migration {
    return MIGRATION_1_2
}

fun getMigration2To3(): Migration {
    return MIGRATION_2_3
}

fun getMigration3To4(): Migration {
    return MIGRATION_3_4
}

fun getMigration4To5(): Migration {
    return MIGRATION_4_5
}

fun getMigration5To6(): Migration {
    return MIGRATION_5_6
}

fun getMigration6To7(): Migration {
    return MIGRATION_6_7
}

/**
 * Logs the SQL schema of the specified table.
 * @param tableName Name of the table.
 */
fun SupportSQLiteDatabase.logTableSchema(tableName: String) {
    FileLogger.instance.logDebug("StudyDatabase", "Schema for table $tableName")
    val cursor = query("PRAGMA table_info($tableName)", null)
    // use closes the cursor even when logging throws.
    cursor.use {
        while (it.moveToNext()) {
            val rowInfo = it.columnNames.foldIndexed(StringBuilder()) { index, acc, col ->
                acc.append("(" + col + "): " + it.getString(index) + " ")
            }.toString()
            FileLogger.instance.logDebug("StudyDatabase", rowInfo)
        }
    }
}

/**
 * Recreates a table with a new schema, copying the selected fields of the old table into it.
 */
fun SupportSQLiteDatabase.recreateTableCopying(tableName: String, schema: String, selectFields: String, intoFields: String, dropIndex: Array<String>) {
    // For review this is review_tmp; a table of that name must not already exist, or CREATE fails.
    val tmpName = tableName + "_tmp"

    // Each listed index must exist, or DROP INDEX throws and the migration stops.
    for (i in dropIndex.indices) {
        execSQL("DROP INDEX " + dropIndex[i])
    }
    // schema is the parenthesised list of column definitions, appended straight after the name.
    execSQL("CREATE TABLE `$tmpName` $schema")
    // The i-th expression of selectFields fills the i-th column of intoFields, so both lists need
    // the same count; rows that break a new NOT NULL or UNIQUE rule make the insert fail.
    execSQL("INSERT INTO $tmpName ($intoFields) SELECT $selectFields FROM $tableName")
    // The old table must go before the rename, since the new table takes its name.
    execSQL("DROP TABLE $tableName")
    execSQL("ALTER TABLE $tmpName RENAME TO $tableName")
}

/** Like recreateTableCopying, but the target fields are the same as selectFields. */
fun SupportSQLiteDatabase.recreateTable(tableName: String, schema: String, fields: String, dropIndex: Array<String>) {
    // Used when old and new columns share names, so the same list is read and written.
    return recreateTableCopying(tableName, schema, fields, fields, dropIndex)
}
