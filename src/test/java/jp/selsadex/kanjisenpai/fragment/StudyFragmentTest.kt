/*
 * Plays whole study sessions through MainActivity's study card under Robolectric, telling each
 * screen's kind from its layout and answering it correctly. startStudy runs the intro, applies the
 * test's setup just before MainActivity is built, swaps the study-list screens for empty fragments
 * and opens the card. kind() then classifies each screen, and answerRight() clicks, draws strokes
 * or waits as that kind needs. Results are read back from the review table and the study log.
 * Sound start times are recorded through the ShadowMediaPlayer provider, so the test can check
 * that sounds never overlap.
 */
package jp.selsadex.kanjisenpai.fragment

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TabHost
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import java.time.Duration
import jp.selsadex.kanjisenpai.RawStroke
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.TargetKanji
import jp.selsadex.kanjisenpai.activity.IntroActivity
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.question.QuestionFactory
import jp.selsadex.kanjisenpai.view.KanjiView
import jp.selsadex.kanjisenpai.view.TargetKanjiView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowViewGroup

/** Robolectric's own TabHost shadow looks for the tabs on the activity only: TabHost runs its own code. */
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup()

/**
 * Declared as a shadow with no body, so that TabSpec, like TabHost, runs its own code.
 */
@Implements(TabHost.TabSpec::class)
class RealTabSpec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabSpec::class])
class StudyFragmentTest {
    /**
     * Set inside startStudy once MainActivity is built; every helper reads the screen through it.
     */
    private lateinit var main: MainActivity

    /** When each sound was handed to a MediaPlayer: one lasts 100 ms. */
    private val soundStarts = ArrayList<Long>()

    /** The database is a process-wide singleton: each test starts on its own, in its own files. */
    @Before
    fun openOwnDatabase() {
        App.instance.clearDatabaseCache()
        App.instance.initDatabase()
    }

    @After
    fun closeDatabase() = App.instance.clearDatabaseCache()

    @Test
    fun aSessionAnswersEveryQuestionTypeIntoTheReviewsAndTheStudyLog() {
        // The one-minute daily goal is written in the before hook, which runs before MainActivity
        // is built.
        startStudy(listening = true) { App.defaultPreferences.edit().putString("dailyTimeGoal", "1").commit() }
        // Every screen the session must reach: the question kinds, the progress screen and the
        // no-licence wait.
        val all = setOf("new", "m", "mA", "r", "w", "sw", "wk", "progress", "no licence")
        val seen = HashSet<String>()
        var answers = 0
        while (!seen.containsAll(all)) {
            // Fails after 80 counted answers, naming the kinds seen, rather than looping forever.
            assertTrue(seen.toString(), answers < 80)
            val kind = kind()
            // A kind's extra checks run only the first time it appears.
            if (kind !in seen) when (kind) {
                "r" -> { // the hint shows the meanings in place of the word
                    val word = text(R.id.textTargetKanji)
                    main.findViewById<View>(R.id.toggleHint).performClick()
                    assertEquals(main.getString(R.string.challengeReading) + main.getString(R.string.hint), text(R.id.questionPrompt))
                    assertTrue(word, text(R.id.textTargetKanji).isNotEmpty() && text(R.id.textTargetKanji) != word)
                }
                "sw" -> assertTrue(sentences().contains(shadowOf(App.audio.tts.tts).lastSpokenText))
                "new" -> idle(16_000) // a quarter of the 1 minute goal, reading the word's card
                "wk" -> checkStrokesAndBrush()
            }
            seen += kind
            // Only question screens count as answers, matching the totals the study log is checked
            // against below.
            if (kind != "no licence" && kind != "progress") answers++
            answerRight(kind)
            // 1.5 s of looper time lets the next screen come up.
            idle(1500)
        }
        val reviews = App.db.reviewTable().loadReviews(false, true, 0, QuestionFactory.aspectNames)
        for (aspect in listOf("m", "mA", "r", "w", "sw", "wk")) {
            // Each aspect must have at least one review that has left the NEW phase.
            assertTrue(aspect, reviews.any { it.aspect == aspect && it.phase != Review.Phase.NEW })
        }
        val log = App.db.getStudyLogRepository().getStudyLog()
        // Every counted answer must be graded once and counted once by phase.
        assertEquals(log.toString(), answers, log.again + log.hard + log.good + log.easy)
        assertEquals(log.toString(), answers, log.newCount + log.learning + log.review)
        // The waits above, 16 s on a new card alone, should put at least 15 s in the log.
        assertTrue(log.toString(), log.duration >= 15)
        // the alert before a word's audio, the success before the progress sound: one after the other
        assertTrue(soundStarts.toString(), soundStarts.size > 3 && soundStarts.zipWithNext().all { (a, b) -> b - a >= 100 })
    }

    @Test
    fun alreadyKnowNoLicenceAndNoMoreReviewsLeadWhereTheySay() {
        // Listening off, and only the aspects labelled m and wk are enabled.
        startStudy(listening = false) {
            val prefs = App.defaultPreferences.edit()
            for (aspect in QuestionFactory.aspects) prefs.putBoolean(aspect.preferenceKey, aspect.label == "m" || aspect.label == "wk")
            prefs.commit()
            // Every term has been introduced but 一 and 二
            for (list in App.db.studyListTable.getListsByStudying(true)) {
                App.db.studyListTable.queryTerms(list.id, true).use { terms ->
                    while (terms.moveToNext()) {
                        val id = terms.getLong(terms.getColumnIndex("termid"))
                        if (App.db.termRepository.getTermById(id).word !in listOf("一", "二")) App.db.studyListTable.setTermAdded(list.id, id)
                    }
                }
            }
        }
        // Expected to be the card of 一, whose "m" review is checked below.
        assertEquals("new", kind())
        Thread.sleep(20) // reading the card
        // The time is taken after the pause, so the next review date can be checked against it.
        val answeredAt = System.currentTimeMillis()
        // Already know moves the word straight to the REVIEW phase.
        view<View>(R.id.buttonAlreadyKnow).performClick()
        idle(1500)
        val ichi = App.instance.dataBase.termDao.get("一", "いち")
        val known = reviewsOf(ichi.id).single { it.aspect == "m" }
        assertEquals(Review.Phase.REVIEW, known.phase)
        // the interval counts from the answer
        assertTrue(known.toString(), known.nextDate!!.time >= answeredAt + known.interval * 1000L)

        // The next screen is the no-licence wait, which shows its message and hides the continue
        // button.
        assertEquals("no licence", kind())
        assertEquals(View.VISIBLE, view<View>(R.id.wait_message).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.continue_studying).visibility)
        view<View>(R.id.download_lists_button).performClick()
        idle(100)
        // The download button leads to the catalog screen, which is a blank fragment here.
        assertEquals(R.id.studyListDownloadFragment, main.navController.currentDestination!!.id)

        main.navController.popBackStack(R.id.mainFragment, false)
        // Excludes 一's "wk" review, and 二 with a null aspect, so the next session has nothing left
        // to ask.
        App.db.reviewTable().exclude(ichi, "wk")
        App.db.reviewTable().exclude(App.instance.dataBase.termDao.get("二", "に"), null)
        openStudy(listening = false)
        assertEquals("no more", kind())
        view<View>(R.id.manage_lists_button).performClick()
        idle(100)
        assertEquals(R.id.studyListManageFragment, main.navController.currentDestination!!.id)

        main.navController.popBackStack(R.id.mainFragment, false)
        openStudy(listening = false)
        // Continue studying is expected to bring back the "m" question for 一.
        view<View>(R.id.continue_studying).performClick()
        idle(100)
        assertEquals("m", kind())
        assertEquals("一", text(R.id.textTargetKanji))
    }

    /** A stroke drawn backwards is rejected with its reason; the brush takes the size and colour picked. */
    private fun checkStrokesAndBrush() {
        val kanjiView = view<KanjiView>(R.id.kanjiView)
        // The first stroke of the word's first kanji, rebuilt from its last point to its first.
        val first = targetOf(text(R.id.textTargetKanji)[0]).getRawKanji().strokes[0]
        draw(kanjiView, RawStroke().apply { first.points.reversed().forEach { addPoint(it) } })
        // The refused stroke adds nothing to the drawing.
        assertEquals(0, kanjiView.rawKanji.strokeCount)
        assertEquals(main.getString(R.string.fail_bad_stroke_start), text(R.id.warningText))

        view<View>(R.id.showKanjiWriteSettings).performClick()
        val popup = shadowOf(App.instance).latestPopupWindow
        val size = popup.contentView.findViewById<SeekBar>(R.id.brushSize)
        // Calls the seek bar's listener directly with progress 30, marked as coming from the user.
        shadowOf(size).onSeekBarChangeListener.onProgressChanged(size, 30, true)
        val picker = popup.contentView.findViewById<View>(R.id.brushColor)
        // A touch at x = 10 picks some colour; the test checks only that the view and the stored
        // preference agree.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 0f, 0))
        popup.dismiss()
        assertEquals(30, kanjiView.brushSize)
        // The brush size is stored as a string preference.
        assertEquals("30", App.defaultPreferences.getString("prefBrushSize", ""))
        assertEquals(kanjiView.brushColor.toString(), App.defaultPreferences.getString("prefBrushColor", ""))
    }

    /**
     * Answers the current screen correctly: cards move on, the no-licence wait is waited out,
     * kanji are traced stroke by stroke, and a multiple-choice question gets the one option that
     * carries a tag.
     */
    private fun answerRight(kind: String) {
        when (kind) {
            "new", "progress" -> view<View>(R.id.buttonNext).performClick()
            "no licence" -> idle(20_500)
            "wk" -> {
                val word = text(R.id.textTargetKanji)
                for (c in word) {
                    // Each character's strokes are traced exactly from its kanji data, then
                    // evaluated before the next character is drawn.
                    for (stroke in targetOf(c).getRawKanji().strokes) draw(view(R.id.kanjiView), stroke)
                    view<View>(R.id.evaluate).performClick()
                }
                // The result dialog shown after the last character.
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                // each character's panels show what was drawn beside the kanji to write
                assertEquals(targetOf(word.last()).getRawKanji().strokeCount, dialog.findViewById<KanjiView>(R.id.kanjiDrawn)!!.rawKanji.strokeCount)
                assertEquals(word.last(), dialog.findViewById<TargetKanjiView>(R.id.targetKanji)!!.targetKanji!!.kanji)
                // the strokes the review passed are drawn in green
                val drawn = dialog.findViewById<KanjiView>(R.id.kanjiDrawn)!!
                // Lets layout give the view a size, because createBitmap throws on a zero width or
                // height.
                idle(100)
                drawn.draw(Canvas(Bitmap.createBitmap(drawn.width, drawn.height, Bitmap.Config.ARGB_8888)))
                // The paint is static and shared, so its colour after drawing is the one used for
                // the last stroke drawn.
                assertEquals(Color.GREEN, KanjiView.strokePaint.color)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            else -> {
                // single() fails unless exactly one option carries a tag.
                val options = view<ViewGroup>(R.id.question_options)
                (0 until options.childCount).map { options.getChildAt(it) }.single { it.tag != null }
                    .findViewById<View>(R.id.one_option).performClick()
            }
        }
    }

    /** The prompt on screen, told from its layout and its question. */
    private fun kind(): String = when {
        main.findViewById<View>(R.id.term_info) != null -> "new"
        main.findViewById<View>(R.id.kanjiView) != null -> "wk"
        main.findViewById<View>(R.id.progress_char) != null -> "progress"
        main.findViewById<View>(R.id.download_lists_button) != null -> "no licence"
        main.findViewById<View>(R.id.manage_lists_button) != null -> "no more"
        // Checked after the layouts above: a question screen without the target word's text counts
        // as mA, and any other is matched on its prompt with the hint suffix removed.
        main.findViewById<View>(R.id.textTargetKanji) == null -> "mA"
        else -> promptOf.keys.single { main.getString(promptOf[it]!!) == text(R.id.questionPrompt).removeSuffix(main.getString(R.string.hint)) }
    }

    /**
     * The prompt string for each kind told apart by its prompt; kind() compares the shown prompt
     * with these.
     */
    private val promptOf = mapOf("m" to R.string.challengeMeaning, "r" to R.string.challengeReading,
        "w" to R.string.challengeWriting, "sw" to R.string.challengeSentenceWriting)

    /** The bundled sentences, as read aloud. */
    private fun sentences() = App.db.termRepository.getRandomTerms(1000).flatMap { App.db.sentenceDao().findSentences(it) }.map { it.japaneseNoMarks }

    /**
     * Built at a size of 1000, the coordinate range that draw() scales down to the view's width.
     */
    private fun targetOf(c: Char) = TargetKanji(c, App.db.kanjiDao().findKanji(c)!!.svgPath, 1000)

    private fun reviewsOf(termId: Long) = App.instance.dataBase.studyReviewDao().getReviewsForTerm(termId)

    private fun draw(view: View, stroke: RawStroke) {
        // Maps points from the 1000-unit box onto the view: on a 500 px view, x = 400 lands at
        // 200.
        val scale = view.width / 1000f
        val points = stroke.points
        // All events share one timestamp.
        val t = SystemClock.uptimeMillis()
        // DOWN at the first point, a MOVE at every point, then UP at the last.
        val events = listOf(MotionEvent.ACTION_DOWN to points.first()) + points.map { MotionEvent.ACTION_MOVE to it } +
            listOf(MotionEvent.ACTION_UP to points.last())
        for ((action, pt) in events) view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pt.x * scale, pt.y * scale, 0))
    }

    /**
     * Searches only inside the answer area, so an id used elsewhere on the screen is not picked
     * up.
     */
    private fun <T : View> view(id: Int): T = main.findViewById<ViewGroup>(R.id.answerView).findViewById(id)

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * Advances only the main looper's clock, without sleeping in real time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun openStudy(listening: Boolean) {
        idle(100)
        // Set before the card is tapped, so the session starts with listening on or off.
        main.findViewById<ToggleButton>(R.id.audioToggle).isChecked = listening
        main.findViewById<View>(R.id.studyCard).performClick()
        idle(100)
    }

    /** Starts the app as on its first run, then opens the study card. */
    private fun startStudy(listening: Boolean, before: () -> Unit) {
        // Every sound the app hands to a MediaPlayer is timestamped and given a length of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider {
            soundStarts += SystemClock.uptimeMillis()
            ShadowMediaPlayer.MediaInfo(100, 0)
        }
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Polls up to 600 times, with 100 ms of looper time and a 10 ms real sleep each, for the
        // activity the intro starts.
        repeat(600) {
            idle(100)
            shadowOf(intro).nextStartedActivity?.let {
                before()
                main = Robolectric.buildActivity(MainActivity::class.java, it).setup().get()
                // The list screens are another part's: only where the buttons lead is checked here
                main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragmentFactory =
                    object : FragmentFactory() {
                        // Any fragment whose class name contains StudyList is replaced by an empty
                        // Fragment.
                        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                            if (className.contains("StudyList")) Fragment() else super.instantiate(classLoader, className)
                    }
                idle(100)
                openStudy(listening)
                // Returns once the study card is open; if no activity was started, the loop runs
                // out and the test fails below.
                return
            }
            Thread.sleep(10)
        }
        throw AssertionError("MainActivity was not started")
    }
}
