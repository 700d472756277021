/*
 * Runs a handwriting exercise in which the learner draws each character of a term, either the
 * kanji word or its reading, one character at a time. While drawing, outside the REVIEW phase,
 * each new stroke is checked against the target by KanjiCriticize, and a failing stroke is
 * rejected with a warning. When the last character is confirmed, showReviewDialog critiques every
 * character, shows one row per character with a pass toggle, and derives an answer the learner can
 * override before it is reported through notifyAnswer. The shared state is kanjiIndex, which
 * points at the character being drawn, and rawKanjis, which holds one finished drawing per
 * character. Both are rebuilt by initKanjis, which runs in the constructor and again in
 * inflateLayout before any view is looked up.
 */
package jp.selsadex.kanjisenpai.question

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.madrapps.pikolo.HSLColorPicker

import java.util.BitSet
import java.util.HashMap
import java.util.LinkedList

import jp.selsadex.kanjisenpai.KanjiAspectStrokeAngle
import jp.selsadex.kanjisenpai.KanjiAspectStrokeCount
import jp.selsadex.kanjisenpai.KanjiAspectStrokeLength
import jp.selsadex.kanjisenpai.KanjiAspectStrokeStartFinish
import jp.selsadex.kanjisenpai.KanjiCriticize
import jp.selsadex.kanjisenpai.RawKanji
import jp.selsadex.kanjisenpai.RawStroke
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.ReviewerKanjiWrite
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.TargetKanji
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.db.TermRepository
import jp.selsadex.kanjisenpai.db.hasLicense
import jp.selsadex.kanjisenpai.util.fadeInOut
import jp.selsadex.kanjisenpai.view.DebugKanjiView
import jp.selsadex.kanjisenpai.view.KanjiView
import jp.selsadex.kanjisenpai.view.TargetKanjiView

/**
 * A StudyPrompt that asks for the term to be written by hand, using the ask_write_kanji layout and
 * the ask_write_kanji_help progress layout.
 */
class KanjiWriteQuestion(studyReview: StudyReview) : StudyPrompt(R.string.challengeWriteWord, R.layout.ask_write_kanji, studyReview) {

    /**
     * Holds the prompt factory, the stroke-failure message table and the preference readers. Each
     * reader fetches the default SharedPreferences on every call, so a changed setting takes
     * effect on the next read.
     */
    companion object Settings {

        /**
         * Maps the critic's reason strings to string resources for the live warning. A reason
         * missing from this map still rejects the stroke, but no warning text is shown.
         */
        val failMessages = HashMap<String,Int>()
        val aspect: StudyPrompt.PromptFactory = object : StudyPrompt.PromptFactory {

            override fun matches(t: Term, questionFactory: QuestionFactory): Boolean {
                return t.hasLicense()
            }

            override fun isAllowed(t: Term, questionFactory: QuestionFactory): Boolean {
                // Allowed when the term's kanji is studied, or when the kana-only preference is
                // on, and the kanji table has data for the word.
                return (t.shouldStudyKanji || isOnlyKana()) && App.db.kanjiDao().hasKanjiData(t.word)
            }

            override fun createPrompt(studyReview: StudyReview): StudyPrompt {
                // The reviewer is set on the study review before the prompt is constructed.
                studyReview.reviewer = ReviewerKanjiWrite.singleton
                return KanjiWriteQuestion(studyReview)
            }

            override val preferenceKey: String get() {
                return "prefStudyKanjiWriting"
            }

            override val titleResId: Int get() {
                return R.string.pref_study_kanji_writing
            }

            override val label: String get() {
                return "wk"
            }
        }

        init {
            failMessages["BadStrokeStart"] = R.string.fail_bad_stroke_start
            failMessages["BadStrokeEnd"] = R.string.fail_bad_stroke_end
            failMessages["BadStrokeAngle"] = R.string.fail_bad_stroke_angle
            failMessages["BadStrokeInverse"] = R.string.fail_bad_stroke_inverse
            failMessages["BadStrokeLength"] = R.string.fail_bad_stroke_length
            failMessages["BadStrokeCount"] = R.string.fail_bad_stroke_count
        }

        fun getCriticizeMethod() : String {
            val sp = PreferenceManager.getDefaultSharedPreferences(App.instance)
            // The default is an empty string. An empty or unknown value falls through to the
            // default aspect set in buildAspects.
            return sp.getString("theCriticizeMethod", "") as String
        }

        fun isShowStartStroke() : Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(App.instance)
            return sp.getBoolean("showStartStroke", true)
        }

        /**
         * The preference is stored as a string and parsed here. For example, "3" gives 3, and a
         * non-numeric value gives the fallback of 1.
         */
        fun getLearningHintStep() : Int {
            try {
                val sp = PreferenceManager.getDefaultSharedPreferences(App.instance)
                val pref = sp.getString("prefStudyKanjiPhaseShowLearningHint", "1") as String
                return Integer.parseInt(pref)
            } catch (ex: Exception) {}
            return 1
        }

        /**
         * A stored step of "0" turns the learning hint off entirely.
         */
        fun isLearningHintEnabled() : Boolean {
            return getLearningHintStep() > 0
        }

        fun isOnlyKana() : Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(App.instance)
            return sp.getBoolean("prefStudyKanjiWritingOnlyKana", false)
        }

    }

    /**
     * One target per character of termText, with indexes that match termChars and rawKanjis.
     */
    lateinit var targetKanjis: Array<TargetKanji>
    private lateinit var rawKanjis: Array<RawKanji>
    /**
     * Index of the character currently being drawn. The controls keep it between 0 and
     * termChars.size - 1.
     */
    private var kanjiIndex = 0

    var kanjiView: KanjiView? = null
        private set
    var targetKanjiView: TargetKanjiView? = null
        private set
    private lateinit var evaluateButton: FloatingActionButton
    private lateinit var termChars: CharArray
    private lateinit var wordText: TextView
    private lateinit var removeButton: ImageButton
    /**
     * Set to true by initView, then to false at the end of inflateLayout. It becomes true again
     * after a failed evaluation has been notified once. The listeners check it before calling
     * resumePrompt or pausePrompt.
     */
    var finished: Boolean = false
    private var canGiveHint = false
    /**
     * Counts strokes rejected by the live critic since the last reset. At 4 or more, a GOOD result
     * is downgraded to HARD in showReviewDialog.
     */
    private var strokeFailCount: Int = 0
    private lateinit var warningText: TextView

    /**
     * Gives the reading as the subject when kanji are studied. Otherwise it returns null.
     */
    override fun getSubjectText(): String? {
        if (term.shouldStudyKanji) {
            return term.reading
        }
        return null
    }

    /**
     * First assigned in showReviewDialog, so getAnswer depends on that dialog having been built.
     */
    private lateinit var answer: Review.Answer

    /**
     * No views exist yet when the constructor runs, so the refreshTargetKanji call inside
     * initKanjis only updates data here.
     */
    init {
        studyReview.aspect = "wk"
        setProgress(R.layout.ask_write_kanji_help)
        initKanjis()
    }

    private fun pulseButton(btn: View) {
        btn.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pulse))
    }

    /**
     * Both drawings are normalised with the same 35f parameter before comparison. The results are
     * stored in m's fields, so the caller can read m.evalKanji and m.targetKanji afterwards for
     * the debug views.
     */
    private fun criticizeKanji(m:KanjiCriticize, a: TargetKanji, b: RawKanji) : KanjiCriticize.Review {
        m.evalKanji = b.optimize(35f)
        m.targetKanji = a.getRawKanji(35f)
        return m.criticize()
    }

    /**
     * The strict variant halves the start/finish and length tolerances (200/250 against 400/500).
     * Every set except "stroke_count" uses a 45-degree angle tolerance. The default set is
     * identical to "start_finish_length".
     */
    private fun buildAspects(): Array<KanjiCriticize.KanjiAspect> {
        when (Settings.getCriticizeMethod()) {
            "stroke_count" -> return arrayOf(KanjiAspectStrokeCount())
            "start_finish_length_strict" -> return arrayOf(
                    KanjiAspectStrokeStartFinish(200),
                    KanjiAspectStrokeLength(250),
                    KanjiAspectStrokeAngle(Math.toRadians(45.0)),
                    KanjiAspectStrokeCount())
            "start_finish_length" -> return arrayOf(
                    KanjiAspectStrokeStartFinish(400),
                    KanjiAspectStrokeLength(500),
                    KanjiAspectStrokeAngle(Math.toRadians(45.0)),
                    KanjiAspectStrokeCount())
        }
        // Default case
        return arrayOf(
                KanjiAspectStrokeStartFinish(400),
                KanjiAspectStrokeLength(500),
                KanjiAspectStrokeAngle(Math.toRadians(45.0)),
                KanjiAspectStrokeCount())
    }

    private fun loadTargetKanji(c: Char) : TargetKanji {
        val kanji = App.db.kanjiDao().findKanji(c)?: App.db.kanjiDao().findKanji('\u4e00')
        return TargetKanji(c, kanji!!.svgPath)
    }

    /**
     * Chooses what is written: term.word when kanji are studied, otherwise term.reading.
     */
    private val termText: String
        get() {
            return if (term.shouldStudyKanji) term.word else term.reading
        }

    /**
     * Rebuilds the per-character arrays and rewinds to the first character. Because inflateLayout
     * calls this again, re-inflating the prompt discards any earlier drawings.
     */
    private fun initKanjis() {
        termChars = termText.toCharArray()
        rawKanjis = Array(termChars.size) { RawKanji() }
        targetKanjis = Array(termChars.size) { loadTargetKanji(termChars[it]) }
        kanjiIndex = 0
        refreshTargetKanji()
    }

    /**
     * Saves the current drawing into its slot, then gives the canvas a new RawKanji instead of
     * clearing it, so the stored object is not wiped. Callers only invoke this when another
     * character follows.
     */
    private fun advanceKanji() {
        rawKanjis[kanjiIndex] = kanjiView!!.rawKanji
        kanjiIndex += 1
        kanjiView!!.rawKanji = RawKanji()
        refreshTargetKanji()
        updateControls()
    }

    /**
     * Returns to the first character with an empty canvas and a zero failure count. Earlier
     * rawKanjis slots keep their old drawings until advanceKanji or finishKanji overwrites them.
     */
    private fun resetKanji() {
        kanjiIndex = 0
        kanjiView!!.clear()
        refreshTargetKanji()
        updateControls()
        strokeFailCount = 0
    }

    /**
     * Steps back one character and clears the canvas, so the previous character has to be redrawn.
     * Its stored drawing is not brought back.
     */
    private fun undoKanji() {
        if (kanjiIndex == 0) {
            return
        }

        kanjiIndex -= 1
        kanjiView!!.clear()
        refreshTargetKanji()
        updateControls()
    }

    private fun finishKanji() {
        // Store last kanji drawn
        rawKanjis[kanjiIndex] = kanjiView!!.rawKanji

        // Show the final evaluation dialog
        wordText.text = termText
        // The whole term is now shown, and removing characters is no longer offered.
        removeButton.visibility = View.GONE
        showReviewDialog()
    }

    /**
     * Both views are null-checked because this also runs from the constructor. The flag passed to
     * showTargetKanji is true only in the LEARNING phase past step 1.
     */
    private fun refreshTargetKanji() {
        if (targetKanjiView != null) {
            targetKanjiView!!.targetKanji = targetKanjis[kanjiIndex]
        }
        if (kanjiView != null && shouldShowTarget()) {
            kanjiView!!.showTargetKanji(targetKanjis[kanjiIndex], (studyReview.phase == Review.Phase.LEARNING && studyReview.learningStep > 1))
        }
    }

    private fun showReviewDialog() {
        // Store last kanji drawn
        rawKanjis[kanjiIndex] = kanjiView!!.rawKanji

        // Builds one review row per character, plus a final row holding the overall answer icon,
        // inside a non-cancelable dialog.
        val view = activity!!.layoutInflater.inflate(R.layout.kanji_review_all, null)
        val container = view.findViewById<ViewGroup>(R.id.kanji_review_list)

        val helpText : TextView = view.findViewById(R.id.textView)
        val rawHelpText : String = activity!!.resources.getString(R.string.review_help)
        helpText.text = App.toSpanned(rawHelpText)
        answer = Review.Answer.GOOD
        // Since kanjiIndex never exceeds termChars.size - 1, this equals the character count. For
        // example, 3 characters with kanjiIndex 2 give 3.
        val numKanjis = Math.max(kanjiIndex + 1, termChars.size)
        // One critic is reused for every character. Each criticizeKanji call overwrites its
        // drawing fields.
        val m = KanjiCriticize(buildAspects(), null, null)
        // Bit x is set while character x is marked correct. The answer is GOOD only when all
        // numKanjis bits are set.
        val correct = BitSet(numKanjis)

        val evalLog = StringBuilder("Init eval: ")

        val failReasons = LinkedList<String>()

        // Create a compact quiz evaluation
        for (x in 0 until numKanjis) {

            // Was this kanji attempted?
            val kanji = if (x <= kanjiIndex && targetKanjis[x] != null) {
                rawKanjis[x]
            } else {
                // Not attempted yet: use an empty drawing
                RawKanji()
            }
            // This local kanjiView shadows the property of the same name, so inside the loop it
            // refers to the review row, not the drawing canvas.
            val kanjiView = activity!!.layoutInflater.inflate(R.layout.kanji_review, null)
            val drawnView = kanjiView.findViewById<KanjiView>(R.id.kanjiDrawn)
            val keiView = kanjiView.findViewById<TargetKanjiView>(R.id.targetKanji)
            val correctView = kanjiView.findViewById<ToggleButton>(R.id.isKanjiOkView)

            // This also fires when the critic's verdict is applied to the toggle further down.
            // Each change recomputes the answer, for example 2 of 3 toggled on gives AGAIN.
            correctView.setOnCheckedChangeListener { _, isChecked ->
                correct.set(x, isChecked)
                answer = if (correct.cardinality() != numKanjis) {
                    Review.Answer.AGAIN
                } else {
                    Review.Answer.GOOD
                }
                System.err.println("isKanjiCorrect: ${correct.cardinality()},$numKanjis")
                updateEvaluation(view.findViewById(R.id.evaluation))
            }

            // Run through the critic
            val review = criticizeKanji(m, targetKanjis[x], kanji)
            FileLogger.instance.logDebug("WriteWordQuestion", "Kanji review for ${targetKanjis[x].kanji}")
            for (reason in review.failReasons) {
                FileLogger.instance.logDebug("WriteWordQuestion", reason.reason + (if (reason.isStrokeFail) " on stroke " + reason.strokeNumber else ""))
                // Each entry carries the character index, for example "Kanji 1: BadStrokeAngle on
                // stroke 3".
                failReasons.add("Kanji $x: ${reason.reason}" + (if (reason.isStrokeFail) " on stroke " + reason.strokeNumber else ""))
            }

            FileLogger.instance.logDebug("WriteWordQuestion", "Critic comments\n" + TextUtils.join("\n", review.comments))

            // select button
            correctView.isChecked = review.pass()

            // Appends one "character=pass" pair per character, such as "日=true", to the logged
            // summary.
            evalLog.append(termChars[x])
            evalLog.append('=')
            evalLog.append(correct[x])
            evalLog.append(' ')

            drawnView.setReadOnly(true)
            drawnView.rawKanji = kanji
            drawnView.review = review

            // The expected character is drawn statically on paper with its start stroke marked and
            // no fade.
            keiView.fadeWhenFullyDrawn = false
            keiView.showStartStroke = true
            keiView.showStaticKanji = true
            keiView.drawPaper = true
            keiView.targetKanji = targetKanjis[x]

            // What does the system think it saw?
            kanjiView.findViewById<DebugKanjiView>(R.id.kanjiDrawnDebug).rawKanji = m.evalKanji
            // What did the system expect?
            kanjiView.findViewById<DebugKanjiView>(R.id.targetKanjiDebug).rawKanji = m.targetKanji
            // What is the system complaining about?
            kanjiView.findViewById<DebugKanjiView>(R.id.kanjiDrawnDebug).review = review
            // What is the target stuff?
            kanjiView.findViewById<DebugKanjiView>(R.id.targetKanjiDebug).review = review

            container.addView(kanjiView)
        }

        // Show the overall evaluation
        val finalView = activity!!.layoutInflater.inflate(R.layout.kanji_review_final_eval, null)
        container.addView(finalView)

        // The user can click this to override the evaluation
        val f = finalView.findViewById<ImageView>(R.id.evaluation)
        // Tapping the icon cycles the answer GOOD → HARD → AGAIN → GOOD. EASY jumps to HARD.
        f.setOnClickListener {
            answer = when(answer) {
                Review.Answer.HARD -> Review.Answer.AGAIN
                Review.Answer.AGAIN -> Review.Answer.GOOD
                Review.Answer.GOOD -> Review.Answer.HARD
                Review.Answer.EASY -> Review.Answer.HARD
            }
            updateEvaluation(f)
        }

        FileLogger.instance.logInfo("WriteWordQuestion", evalLog.toString())

        val failReasonsText = view.findViewById<TextView>(R.id.failReason)
        failReasonsText.visibility = View.VISIBLE
        // The reason text is hidden when every character passed the critic.
        if (failReasons.size == 0) {
            failReasonsText.visibility = View.GONE
        } else {
            failReasonsText.text = TextUtils.join("\n", failReasons)
        }

        // Set initial value
        answer = if (correct.cardinality() != numKanjis) {
            Review.Answer.AGAIN
        } else {
            Review.Answer.GOOD
        }

        // Downgrade to HARD after repeated stroke failures
        if (answer == Review.Answer.GOOD && strokeFailCount >= 4) {
            answer = Review.Answer.HARD
        }

        // Update evaluation
        updateEvaluation(f)

        // Cancelling is disabled, so only OK or retry can close the dialog.
        AlertDialog.Builder(activity!!)
                .setTitle(activity!!.getString(R.string.self_evalute_title))
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (answer == Review.Answer.GOOD || answer == Review.Answer.HARD) {
                        notifyAnswer()
                    } else {
                        if (!finished) {
                            finished = true
                            notifyAnswer()
                        }
                        resetKanji()
                        val audio = App.audio
                        val audioFile = if (audio.isEnabled) TermRepository.getMediaFile(term) else null
                        if (audioFile != null) {
                            App.audio.play(audioFile, true)
                        }
                        warningText.setText(R.string.toast_try_again)
                        warningText.fadeInOut(activity as FragmentActivity)
                    }
                }
                .setNeutralButton(activity!!.getString(R.string.writekanji_retry)) { _, _ ->
                    // Reset
                    resetKanji()
                }
                .setView(view)
                .setCancelable(false)
                .show()
    }

    /**
     * Shows the target outline in the NEW phase, or in LEARNING while learningStep is below the
     * hint step. For example, with a hint step of 2, step 1 shows it and step 2 does not.
     */
    private fun shouldShowTarget(): Boolean {
        return (Settings.isLearningHintEnabled() && (
                studyReview.phase == Review.Phase.NEW || (
                    studyReview.phase == Review.Phase.LEARNING &&
                            studyReview.learningStep < Settings.getLearningHintStep()))
        )
    }

    /**
     * The view can be null, and in that case nothing is updated.
     */
    private fun updateEvaluation(view: ImageView?) {
        // This function updates the image view when the answer is updated
        if (view == null) {
            return
        }
        StudyPrompt.applyAnswerIcon(activity!!, answer, view, false)
    }

    private fun updateControls() {
        // Shows the characters already completed. For example, with kanjiIndex 1 only the first
        // character appears.
        wordText.text = termText.substring(0, kanjiIndex)
        // The remove button is hidden on the first character, where there is nothing to undo.
        removeButton.visibility = if (kanjiIndex == 0 || kanjiIndex >= termChars.size) View.GONE else View.VISIBLE
        // The button shows a next icon while more characters follow, and a check icon on the last
        // one.
        evaluateButton.setImageResource(if (kanjiIndex + 1 < termChars.size) R.drawable.ic_next else R.drawable.ic_check_white_24dp)
    }

    override fun initView(activity: Activity, view: ViewGroup) {
        // finished stays true until inflateLayout finishes wiring the views.
        finished = true
    }

    override fun getDurationSeconds(): Int {
        // Allows 36 seconds for the first character and 24 for each further one. For example, 3
        // characters give 84.
        return 36 + 24 * (termChars.size - 1)
    }

    override fun inflateLayout(activity: Activity, parent: ViewGroup): View {
        // Runs before any view lookup, and activity is set before the superclass inflates, because
        // the listeners below rely on both.
        initKanjis()
        this.activity = activity
        val view = super.inflateLayout(activity, parent)

        kanjiView = view.findViewById(R.id.kanjiView)

        // Strokes are not checked while drawing during reviews
        if (studyReview.phase != Review.Phase.REVIEW) {
            kanjiView!!.addStrokeListener(object : KanjiView.StrokeListener {
                // Critiques the whole drawing so far but judges only its newest stroke. The return
                // value says whether that stroke passed.
                override fun acceptStroke(drawn: RawKanji, lastStroke: RawStroke): Boolean {
                    // Run through the critic
                    val review = KanjiCriticize(buildAspects(), targetKanjis[kanjiIndex].getRawKanji(35f), drawn.optimize(35f)).criticize()

                    // Just evaluate the last stroke for failures
                    val failed = review.strokeFailed(drawn.strokeCount - 1)

                    // The stroke is not accepted
                    if (failed) {
                        // Each rejected stroke counts toward the HARD downgrade in the final
                        // dialog.
                        strokeFailCount += 1
                        for (reason in review.failReasons) {
                            FileLogger.instance.logDebug("WriteWordQuestion", reason.reason + (if (reason.isStrokeFail) " on stroke " + reason.strokeNumber else ""))
                        }
                        // Only displays the first error!
                        val firstReason = review.failReasons[0].reason
                        val failMessage = failMessages[firstReason]
                        if (failMessage != null) {
                            warningText.setText(failMessage)
                            warningText.fadeInOut(activity as FragmentActivity)
                        }
                        App.audio.vibrate(20)
                        // Animates the expected version of the stroke that was just rejected.
                        targetKanjiView!!.animateStroke(drawn.strokeCount - 1)
                    }
                    for (reason in review.comments) {
                        FileLogger.instance.logDebug("WriteWordQuestion", reason)
                    }

                    return !failed
                }
            })
        }

        targetKanjiView = view.findViewById(R.id.targetKanjiView)
        refreshTargetKanji()
        targetKanjiView!!.showStartStroke = Settings.isShowStartStroke()
        // When a target animation ends, the prompt resumes unless it has finished.
        targetKanjiView!!.animatorListener = (object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!finished) {
                    resumePrompt()
                }
            }
        })

        // A tap removes the last stroke. A long press clears the whole drawing.
        view.findViewById<View>(R.id.undoStroke).setOnClickListener { v ->
            pulseButton(v)
            targetKanjiView!!.reset()
            if (!finished) {
                resumePrompt()
            }
            kanjiView!!.undoLastStroke()
        }

        view.findViewById<View>(R.id.undoStroke).setOnLongClickListener { v ->
            pulseButton(v)
            targetKanjiView!!.reset()
            if (!finished) {
                resumePrompt()
            }
            kanjiView!!.clear()
            true
        }


        // Animates every stroke of the current target as a hint.
        view.findViewById<View>(R.id.showKanjiHint).setOnClickListener { v ->
            pulseButton(v)
            canGiveHint = true
            targetKanjiView!!.animateAll()
        }

        evaluateButton = view.findViewById(R.id.evaluate)
        // Moves on while more characters follow. On the last character it pauses the prompt and
        // opens the evaluation dialog.
        evaluateButton.setOnClickListener {
            targetKanjiView!!.reset()
            if (kanjiIndex + 1 < termChars.size) {
                if (!finished) {
                    resumePrompt()
                }
                advanceKanji()
            } else {
                if (!finished) {
                    pausePrompt()
                }
                finishKanji()
            }
        }

        wordText = view.findViewById(R.id.textWord)
        wordText.typeface = App.typefaceManager.getTypeface()
        removeButton = view.findViewById(R.id.removeKanji)
        removeButton.visibility = View.GONE
        removeButton.setOnClickListener {
            v ->
                pulseButton(v)
                undoKanji()
        }
        warningText = view.findViewById(R.id.warningText)
        updateControls()

        finished = false

        // Opens a popup for changing the brush width and colour of the drawing canvas.
        val g = view.findViewById<ImageButton>(R.id.showKanjiWriteSettings)
        g.setOnClickListener { v ->
            pulseButton(v)

            val popup = io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip.Builder(activity)
                .anchorView(g)
                .contentView(R.layout.brush_settings)
                .gravity(Gravity.BOTTOM)
                .animated(false)
                .transparentOverlay(true)
                .padding(0.0f)
                .margin(0.0f)
                .dismissOnInsideTouch(false)
                .build()

            popup.show()

            // Change brush size
            val brushSize = popup.findViewById(R.id.brushSize) as AppCompatSeekBar
            // The slider starts at the current width. Only changes made by the user are applied,
            // with a floor of 5.
            brushSize.progress = kanjiView!!.brushSize
            brushSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // Minimum width is 5
                        kanjiView!!.brushSize = if (progress < 5) 5 else progress
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            // Add color picker
            val picker = popup.findViewById(R.id.brushColor) as HSLColorPicker
            // The picker starts at the current brush colour, and each selection is applied to the
            // canvas at once.
            picker.setColor(kanjiView!!.brushColor)
            picker.setColorSelectionListener(object : com.madrapps.pikolo.listeners.SimpleColorSelectionListener() {
                override fun onColorSelected(color: Int) {
                    kanjiView!!.brushColor = color
                }
            })
        }
        return view
    }

    /**
     * This prompt always permits a retry.
     */
    override fun allowsRetry(): Boolean {
        return true
    }

    /**
     * The target text is the same string that is being written.
     */
    override fun getTargetText(): String {
        // Build the text
        return termText
    }

    override fun shouldShowHint(): Boolean {
        return false
    }

    override fun getAnswer(): Review.Answer {
        return answer
    }
}
