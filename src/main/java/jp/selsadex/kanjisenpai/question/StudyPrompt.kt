/*
 * Backs one study question on screen: a subclass supplies the question text, optional hint text
 * and the user's answer, and this base class fills the activity's questionPrompt and
 * textTargetKanji views with either the term or the hint. Answers and pause/resume requests go out
 * through an AnswerListener. Remark actions are queued and then run on request. createPromptView
 * must run before showHint or showTerm, because it stores the activity those methods dereference
 * with !!. The companion object maps an answer to a marker drawable and tint colour.
 */
package jp.selsadex.kanjisenpai.question

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.EnumSet
import java.util.LinkedList
import java.util.Random
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.action.Action

/**
 * promptResId is the string resource for the prompt label shown above the target text, and
 * layoutResId is the layout that inflateLayout inflates.
 */
abstract class StudyPrompt(
    val promptResId: Int,
    private val layoutResId: Int,
    var studyReview: StudyReview,
) {
    /**
     * notifyAnswer forwards the answer through onAnswered, and pausePrompt and resumePrompt call
     * pause and resume; each of these does nothing while no listener is set.
     */
    interface AnswerListener {
        fun onAnswered(prompt: StudyPrompt, answer: Review.Answer)
        fun onHintToggled(showing: Boolean)

        /**
         * Pause the prompt.
         */
        fun pause()

        /**
         * Resume the prompt.
         */
        fun resume()
    }

    /**
     * Initialize the prompt contents in the View.
     */
    open fun initView(activity: Activity, view: ViewGroup) {}

    /**
     * Describes one kind of prompt: matches and isAllowed decide whether it applies to a term, and
     * createPrompt builds an instance bound to a StudyReview.
     */
    interface PromptFactory {
        val label: String
        val preferenceKey: String

        /**
         * The string resource of the aspect's preference title, which names the aspect.
         */
        val titleResId: Int

        /**
         * Does this prompt type apply to the given term?
         */
        fun matches(term: Term, questionFactory: QuestionFactory): Boolean

        /**
         * Can this prompt be generated?
         */
        fun isAllowed(term: Term, questionFactory: QuestionFactory): Boolean
        fun createPrompt(studyReview: StudyReview): StudyPrompt
    }
    /**
     * showHint sets this to true whenever it has hint text to show.
     */
    var isEnabled = false
    var listener: AnswerListener? = null

    protected var activity: Activity? = null
    /**
     * Created on the first addRemark call; while it is still null, flushRemarks does nothing.
     */
    private var remarks: MutableList<Action>? = null
    private var pendingRemarks: MutableList<Action>? = null
    private var progress = 0
    protected fun setProgress(layoutResId: Int) { progress = layoutResId }

    fun pausePrompt() {
        listener?.pause()
    }

    fun resumePrompt() {
        listener?.resume()
    }
    private var showingHint = false
    /**
     * Does nothing when the subclass has no hint text. Otherwise it appends the hint string to the
     * prompt label and shows the hint in the term typeface, scrolled back to the top.
     */
    open fun showHint() {
        if (getSubjectText() == null) {
            return
        }
        showingHint = true
        isEnabled = true
        activity!!.apply {
            val promptText = findViewById<TextView>(R.id.questionPrompt)
            val promptStr = resources.getString(promptResId)
            val hintPromptStr = promptStr + resources.getString(R.string.hint)
            promptText.text = hintPromptStr
            val targetText = findViewById<TextView>(R.id.textTargetKanji)
            targetText?.apply {
                text = App.toSpanned(getSubjectText()!!)
                typeface = getTermTypeface()
                scrollTo(0, 0)
            }
        }
    }

    /**
     * Restores the plain label, the target text and the default typeface, and sets a new
     * ScrollingMovementMethod so long text can scroll.
     */
    open fun showTerm() {
        showingHint = false
        activity!!.apply {
            val promptText = findViewById<TextView>(R.id.questionPrompt)
            promptText.text = resources.getString(promptResId)
            val targetText = findViewById<TextView>(R.id.textTargetKanji)
            targetText.text = App.toSpanned(getTargetText())
            targetText.typeface = getDefaultTypeface()
            targetText.movementMethod = ScrollingMovementMethod()
        }
    }
    /**
     * If getSubjectText returns null, showHint returns before setting showingHint, so every toggle
     * calls showHint again and nothing changes on screen.
     */
    fun toggleHint() {
        if (showingHint) {
            showTerm()
        } else {
            showHint()
        }
    }

    /**
     * The answer is read from the subclass at the moment of the call, not cached.
     */
    fun notifyAnswer() {
        listener?.onAnswered(this, getAnswer())
    }

    /**
     * The question text that the user will give an answer for.
     */
    abstract fun getTargetText(): String

    /**
     * Text to display as a hint. For example the furigana of a kanji/vocab.
     */
    open fun getSubjectText(): String?
        = null

    /**
     * Remarks keep insertion order; flushRemarks runs them in that order and leaves the list in
     * place, so a second flush runs them again.
     */
    fun addRemark(remark: Action) {
        if (remarks == null) {
            remarks = LinkedList()
        }
        remarks!!.add(remark)
    }

    // ------------------------------------------------------------------------------------------
    // Virtual methods
    open fun getDefaultTypeface(): Typeface?
        = App.typefaceManager.getTypeface()

    open fun getTitleTypeface(): Typeface?
        = App.typefaceManager.getTypeface()

    open fun getTermTypeface(): Typeface?
        = getDefaultTypeface()

    /**
     * Create the view to add to the prompt. Default implementation inflates a text view ('R.layout.prompt_text').
     */
    open fun createPromptView(activity: Activity, parent: ViewGroup): View {
        // Storing the activity here is what lets showHint and showTerm find their views; calling
        // those first fails on the activity!! dereference.
        this.activity = activity
        return activity.layoutInflater.inflate(R.layout.prompt_text, parent, false) as TextView
    }

    /**
     * Unlike createPromptView, this does not record the activity.
     */
    open fun inflateLayout(activity: Activity, parent: ViewGroup): View {
        return activity.layoutInflater.inflate(layoutResId, parent, false)
    }

    open fun shouldShowHint(): Boolean {
        return true
    }

    /**
     * Can the user try again after a failed answer?
     */
    open fun allowsRetry(): Boolean {
        return true
    }

    open fun isAnswerable(): Boolean {
        return true
    }

    fun flushPendingRemarks() {
        pendingRemarks?.apply {
            for (a in this) {
                a.execute()
            }
        }
    }

    fun flushRemarks() {
        remarks?.apply {
            for (a in this) {
                a.execute()
            }
        }
    }

    /**
     * The default time limit is 30 seconds; subclasses can override it.
     */
    open fun getDurationSeconds(): Int
        = 30

    open fun isInteractive(): Boolean
        = true

    /**
     * User's answer for the question. Usually a user rating about how well they remembered the answer.
     */
    abstract fun getAnswer(): Review.Answer

    // ========================================================================================
    // Protected methods

    val term: Term
        get() = studyReview.term!!

    /**
     * Joins the term's study meanings with line breaks, with numbers inserted.
     */
    protected fun getMeaningsText(term: Term): String {
        val flags = EnumSet.of(Term.MeaningFlag.INSERT_NUMBERS)
        return term.getStudyMeaningsAsString("\n", flags)
    }

    /**
     * Marks the first n meanings of term as study meanings, where n is answerTerm's study-meaning
     * count, capped by term's own meaning count. For example, if answerTerm has 3 study meanings
     * and term has 2 meanings, setStudyMeaning runs for 0 and 1 and the loop stops at i = 2.
     */
    protected fun getMeaningsForAnswer(term: Term, answerTerm: Term): String {
        val answerCount = answerTerm.getStudyMeanings().size
        for (i in 0 until answerCount) {
            if (i >= term.meanings.size) {
                break // Avoids ArrayIndexOutOfBounds when the term has fewer meanings.
            }
            term.setStudyMeaning(i)
        }
        return getMeaningsText(term)
    }

    protected fun getTermMeaningAndType(
        term: Term,
        flags: EnumSet<Term.MeaningFlag> = EnumSet.of(Term.MeaningFlag.INSERT_NUMBERS, Term.MeaningFlag.SKIP_NOUN)
    ): String {
        // The two-element array is an opening and a closing HTML fragment (small superscript in
        // parentheses) passed to getStudyMeaningsAsString. By default, meanings are numbered and
        // SKIP_NOUN is set.
        return term.getStudyMeaningsAsString("\n", flags, arrayOf(" <small><small><sup>(", ")</sup></small></small>"))
    }

    /**
     * Returns 0 to max-1 from the shared generator; java.util.Random throws
     * IllegalArgumentException when max is zero or negative.
     */
    protected fun randomInt(max: Int): Int {
        return random.nextInt(max)
    }

    companion object {
        /**
         * One Random instance is shared by every prompt.
         */
        private val random = Random()

        // Visual clues for wrong / right answer.
        fun applyAnswerIcon(activity: Activity, answer: Review.Answer, imageView: ImageView, useHourglassForWrong: Boolean) {
            val resMarker: Int
            val resColor: Int
            // AGAIN gives a red hourglass or a red cross depending on the flag, EASY a
            // forest-green double circle, HARD an orange triangle, and any other answer a green
            // circle.
            when (answer) {
                Review.Answer.AGAIN -> {
                    if (useHourglassForWrong) {
                        resMarker = R.drawable.hourglass
                        resColor = R.color.Red
                    } else {
                        resMarker = R.drawable.batsu1
                        resColor = R.color.Red
                    }
                }
                Review.Answer.EASY -> {
                    resMarker = R.drawable.nijuu_maru
                    resColor = R.color.ForestGreen
                }
                Review.Answer.HARD -> {
                    resMarker = R.drawable.sankaku
                    resColor = R.color.Orange
                }
                else -> {
                    resMarker = R.drawable.maru1
                    resColor = R.color.Green
                }
            }
            imageView.setImageResource(resMarker)
            // SRC_ATOP paints the colour only over the drawable's opaque pixels, so the marker
            // keeps its shape and takes the tint.
            imageView.setColorFilter(
                ContextCompat.getColor(
                    activity,
                    resColor
                ), PorterDuff.Mode.SRC_ATOP
            )
        }
    }
}
