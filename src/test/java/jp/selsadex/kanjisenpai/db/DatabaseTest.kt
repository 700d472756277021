/*
 * Round-trip tests of the database through App.db. They cover importing a bundled list archive or
 * an in-memory zip through LoadListContentTask, reading terms, meanings and kanji back, and
 * handing out new study terms. They also save and count due reviews, sum a day's study log, and
 * open a file written with the version 6 schema. importZip runs the task on a throwaway activity
 * and spins the main looper until the completion callback reports.
 */
package jp.selsadex.kanjisenpai.db

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.schedule.LoadListContentTask
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    // the database is a process-wide singleton; each test's app has its own files
    @After
    fun closeDatabase() = AppDataBase.closeInstance()

    /**
     * The raw resource is imported under the source name the lists are later looked up by.
     */
    private fun importN5() = importZip { createRawZipSource(R.raw.jlpt_n5_en, "jlpt_n5_en.ks") }

    /**
     * source is a receiver lambda so it can call the task's own createRawZipSource. done stays
     * null until the callback reports success or failure.
     */
    private fun importZip(source: LoadListContentTask.() -> LoadListContentTask.ZipSource) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var done: Boolean? = null
        LoadListContentTask(activity).apply {
            callback = object : LoadListContentTask.LoadCompleteListener {
                override fun onLoadFinished(task: LoadListContentTask, success: Boolean) { done = success }
            }
            execute(source())
        }
        // Up to 3000 rounds of idle plus a 10 ms sleep, about 30 seconds, for the background
        // import to post its result. On a timeout done is still null and the assertion fails.
        repeat(3000) { if (done == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertEquals(true, done)
    }

    @Test
    fun anImportedListIsReadBackWithItsTermsMeaningsAndKanji() {
        importN5()
        val list = App.db.studyListTable.getListBySource("jlpt_n5_en.ks")!!
        // The bundled N5 file holds 33 items.
        assertEquals(33, list.itemCount)
        // a list that is not installed is looked up as null, and no list equals it
        val missing: StudyList? = App.db.studyListTable.getListBySource("jlpt_n1_en.ks")
        assertFalse(list == missing)
        // Terms are gathered from every installed list, so single() below fails if 山 appears more
        // than once among them.
        val terms = App.db.studyListTable.allLists.flatMap { App.instance.dataBase.studyListDao().getListTerms(it.id) }
            .map { App.db.termRepository.getTermById(it.termid) }
        val mountain = terms.single { it.word == "山" }
        assertEquals("やま", mountain.reading)
        assertArrayEquals(arrayOf("mountain"), mountain.meanings)
        val kanji = App.db.kanjiDao().findKanji('山')!!
        assertEquals("mountain", kanji.meaning)
        // The stroke data is stored with the kanji row.
        assertTrue(kanji.svgPath.isNotEmpty())
        assertTrue(App.db.kanjiDao().hasKanjiData("山"))
    }

    @Test
    fun theMediaOfAZipWrittenAsAStreamAreImported() {
        // deflated entries written as a stream give their sizes only after their data
        val zip = ByteArrayOutputStream()
        // One entry of 100 zero bytes. Closing the stream through use writes the entry's trailing
        // sizes and the zip's directory.
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("media/jlpt_n5_audio/hon.mp3")); it.write(ByteArray(100)) }
        importZip { object : LoadListContentTask.ZipSource { override fun openZip() = ZipInputStream(ByteArrayInputStream(zip.toByteArray())) } }
        // The entry under media/<folder>/ lands in the app's external files directory for that
        // folder, at its full length.
        assertEquals(100, File(App.instance.getExternalFilesDir("jlpt_n5_audio"), "hon.mp3").length())
    }

    @Test
    fun aNewTermIsHandedOutOnceAndMarkedAdded() {
        importN5()
        val list = App.db.studyListTable.getListBySource("jlpt_n5_en.ks")!!
        // With the list studied, StudyTermSource draws its new terms from it.
        App.db.studyListTable.setStudying(list, true)
        // Each source is released right after one term is taken. The drawn term's list entry then
        // carries a positive added value.
        val first = StudyTermSource().run { nextTerm().also { release() } }!!
        assertTrue(App.db.studyListTable.getListTerm(list, first)!!.added > 0)
        val next = StudyTermSource().run { nextTerm().also { release() } }!!
        // The second draw must skip the term already handed out.
        assertTrue(first.id != next.id)
        assertEquals(list.id, first.source!!.id)
        // the list that introduced the term is still found once it is no longer studied
        App.db.studyListTable.setStudying(list, false)
        assertEquals(listOf(list.id), App.db.studyListTable.getListsForTerm(first).map { it.id })
    }

    @Test
    fun aSavedReviewIsFoundDueAndCounted() {
        importN5()
        val term = App.db.termRepository.getTermById(1)
        val reviews = App.db.reviewTable()
        // A nextDate a minute in the past makes the review due now under aspect "m".
        val review = StudyReview(term).apply { termid = term.id; aspect = "m"; nextDate = Date(System.currentTimeMillis() - 60_000) }
        reviews.saveReview(review)
        assertTrue(reviews.hasReview(term, "m"))
        // Loaded for aspects m and w, the review comes back with its term attached; term id 1 is 一
        // after this import.
        val due = reviews.loadReviews(true, true, 180, listOf("m", "w"))
        assertEquals(listOf(term.id), due.map { it.termid })
        assertEquals("一", due.single().term!!.word)
        // Counts are per aspect: the "m" review counts for m and not for w.
        assertEquals(1, reviews.countDue(Review.now, true, listOf("m")))
        assertEquals(0, reviews.countDue(Review.now, true, listOf("w")))

        // a listening review is due only when listening questions are studied
        reviews.saveReview(StudyReview(term).apply { termid = term.id; aspect = "mA"; nextDate = review.nextDate })
        // With false the "mA" review is left out, giving 1; with true both reviews count, giving
        // 2.
        assertEquals(1, reviews.countDue(Review.now, false, listOf("m", "mA")))
        assertEquals(2, reviews.countDue(Review.now, true, listOf("m", "mA")))
    }

    @Test
    fun aDaysStudyLogIsSavedAndSummed() {
        val logs = App.db.getStudyLogRepository()
        // Two saves for the same day, each adding 2 good answers and 30 of duration. The day ends
        // with a single row, as get(10) shows, and totals of 4 and 60.
        repeat(2) {
            val log = logs.getStudyLog()
            log.addCounter(StudyLog.Counter.GOOD, 2)
            log.addCounter(StudyLog.Counter.DURATION, 30)
            logs.saveStudyLog(log)
        }
        val today = StudyLogRepository.getTotalsFor(App.instance.dataBase.studyLogDao())
        assertEquals(4, today.good)
        assertEquals(60, today.duration)
        assertEquals(1, App.instance.dataBase.studyLogDao().get(10).size)
    }

    @Test
    fun aVersion6DatabaseOpensAsVersion7WithItsRows() {
        val app = App.instance
        // The cached database is dropped so initDatabase below opens the file written here.
        app.clearDatabaseCache()
        val file = app.getDatabasePath("study_db")
        file.parentFile!!.mkdirs()
        // Builds the version 6 tables by hand. It inserts one term and a review whose
        // last_time_phase and count are comma-joined text and whose phase is stored as 2.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `review` (`termid` INTEGER NOT NULL, `aspect` TEXT NOT NULL, `last_time_phase` TEXT NOT NULL, `learningstep` INTEGER NOT NULL, `count` TEXT NOT NULL, `lapses` INTEGER NOT NULL, `ef` REAL NOT NULL, `interval` INTEGER NOT NULL, `nextdate` INTEGER, `phase` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)")
            db.execSQL("CREATE TABLE `term` (`term` TEXT NOT NULL, `reading` TEXT NOT NULL, `common` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)")
            db.execSQL("CREATE TABLE `translation` (`type` TEXT NOT NULL, `oid` INTEGER NOT NULL, `lang` TEXT NOT NULL, `translation` TEXT NOT NULL, `extra` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER)")
            db.execSQL("INSERT INTO term (term, reading, common) VALUES ('猫', 'ねこ', 1)")
            db.execSQL("INSERT INTO review (termid, aspect, last_time_phase, learningstep, count, lapses, ef, interval, nextdate, phase) VALUES (1, 'm', '0,0,0', 0, '0,0,0,0', 0, 2.5, 0, 1000, 2)")
            // Setting the file's version to 6 makes Room migrate it when initDatabase opens it.
            db.version = 6
        }
        app.initDatabase()

        // After migration the stored phase 2 reads as REVIEW, and the saved next date starts
        // empty.
        val review = app.dataBase.studyReviewDao().getReviewsForTerm(1).single()
        assertEquals(Review.Phase.REVIEW, review.phase)
        assertNull(review.savedNextDate)
        assertEquals("猫", app.dataBase.termDao.findById(1)!!.word)
        // a term without a translation row loads with the placeholder meaning
        assertEquals("NO TRANSLATION!", App.db.termRepository.getTermById(1).meanings.single())
    }
}
