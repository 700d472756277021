/*
 * Runs a study session. Each prompt from QuestionFactory is shown, answered through onAnswered,
 * and replaced by the showNext runnable posted on the main-thread handler. The first answer to a
 * prompt updates its review and today's study log, and it may queue a one-time progress prompt
 * that showNext takes before the factory's next question. Prompts that are not interactive answer
 * themselves through the timeUp runnable, which pause, resume and onAnswered cancel or re-arm.
 * onDestroyView drops every pending callback and releases the term source.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.activity.showActionBarAndDrawable
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.question.ProgressQuestion
import jp.selsadex.kanjisenpai.question.QuestionFactory
import jp.selsadex.kanjisenpai.question.StudyPrompt

/**
 * The study session: shows the questions of a QuestionFactory one after the other, saves each
 * answer into its review and adds it to today's study log.
 */
class StudyFragment : Fragment(), StudyPrompt.AnswerListener {
    /**
     * Created in onViewCreated; every other use comes after that.
     */
    private lateinit var questionFactory: QuestionFactory
    private var prompt: StudyPrompt? = null
    /**
     * Keeps a retried prompt from saving a second answer.
     */
    private var answered = false
    /**
     * Elapsed-realtime mark of when the prompt appeared; the time from it to the first answer is
     * added to the DURATION counter.
     */
    private var shownAt = 0L
    /**
     * Set by saveAnswer when a quarter of the goal is crossed; showPrompt clears it, so that
     * prompt is shown once.
     */
    private var progressPrompt: StudyPrompt? = null
    private val handler = Handler(Looper.getMainLooper())

    /** A prompt that is not interactive answers by itself when its time is up. */
    private val timeUp = Runnable { prompt?.let { onAnswered(it, it.getAnswer()) } }
    private val showNext = Runnable { showPrompt(progressPrompt ?: questionFactory.nextQuestion()!!) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_study, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        questionFactory = QuestionFactory(view.findViewById(R.id.infoPanel))
        questionFactory.setStudyAll(requireArguments().getBoolean("listeningQuestions"))
        view.findViewById<View>(R.id.toggleHint).setOnClickListener { prompt?.toggleHint() }
        // Shows the first prompt right away, without going through the handler.
        showNext.run()
    }

    private fun showPrompt(next: StudyPrompt) {
        progressPrompt = null
        prompt = next
        answered = false
        shownAt = SystemClock.elapsedRealtime()
        val activity = requireActivity()
        val promptView = requireView().findViewById<ViewGroup>(R.id.promptView)
        val answerView = requireView().findViewById<ViewGroup>(R.id.answerView)
        promptView.removeAllViews()
        answerView.removeAllViews()
        requireView().findViewById<ImageView>(R.id.answerIcon).setImageDrawable(null)
        promptView.addView(next.createPromptView(activity, promptView))
        answerView.addView(next.inflateLayout(activity, answerView))
        next.listener = this
        next.showTerm()
        next.flushRemarks()
        requireView().findViewById<View>(R.id.toggleHint).visibility =
            if (next.shouldShowHint()) View.VISIBLE else View.INVISIBLE
        // Arms the auto-answer timer when the prompt is not interactive.
        resume()
    }

    override fun onAnswered(prompt: StudyPrompt, answer: Review.Answer) {
        // Stops a pending auto-answer, so a prompt answered by hand is not answered a second time.
        handler.removeCallbacks(timeUp)
        if (prompt.isAnswerable()) {
            // Only the first answer is saved: after a wrong one the prompt stays for a retry
            if (!answered) {
                answered = true
                saveAnswer(prompt, answer)
            }
            prompt.initView(requireActivity(), requireView().findViewById(R.id.answerView))
            StudyPrompt.applyAnswerIcon(requireActivity(), answer, requireView().findViewById(R.id.answerIcon), false)
            // The prompt stays on screen for another try, and no next prompt is posted.
            if (answer == Review.Answer.AGAIN && prompt.allowsRetry()) return
        }
        // Answerable prompts leave their result on screen for one second; the others move on at
        // once.
        handler.postDelayed(showNext, if (prompt.isAnswerable()) ANSWER_SHOWN_MILLIS else 0)
    }

    private fun saveAnswer(prompt: StudyPrompt, answer: Review.Answer) {
        val review = prompt.studyReview
        // Read before review() changes it, so the counters and the learnt check use the phase in
        // which the question was asked.
        val phase = review.phase
        review.review(answer)
        App.db.reviewTable().saveReview(review)
        logStudyQuestion(prompt)

        val repository = App.db.getStudyLogRepository()
        val log = repository.getStudyLog()
        // At least 1, so the divisions below never divide by zero.
        val goal = maxOf(App.dailyTimeGoalMinutes, 1)
        val quarterBefore = log.duration * 4 / goal
        log.addCounter(StudyLog.Counter.DURATION, ((SystemClock.elapsedRealtime() - shownAt) / 1000).toInt())
        // Each phase and answer name must match a StudyLog.Counter constant, otherwise valueOf
        // throws.
        log.addCounter(StudyLog.Counter.valueOf(phase.name), 1)
        log.addCounter(StudyLog.Counter.valueOf(answer.name), 1)
        if (phase == Review.Phase.REVIEW && answer == Review.Answer.AGAIN) log.addCounter(StudyLog.Counter.LAPSES, 1)
        // LEARNT counts a review that has just moved into the REVIEW phase.
        if (phase != Review.Phase.REVIEW && review.phase == Review.Phase.REVIEW) log.addCounter(StudyLog.Counter.LEARNT, 1)
        repository.saveStudyLog(log)
        // Each quarter of the daily goal reached is shown once, before the next question
        val quarter = log.duration * 4 / goal
        // Example: with goal 20, a duration of 9 before and 11 after gives quarterBefore 36 / 20 =
        // 1 and quarter 44 / 20 = 2, so a prompt at 0.5 is queued. Once quarterBefore reaches 4 no
        // more are queued, and minOf caps the fraction at 1.
        if (quarter > quarterBefore && quarterBefore < 4) progressPrompt = ProgressQuestion(minOf(quarter, 4) / 4f)
    }

    override fun onHintToggled(showing: Boolean) {
        if (showing) prompt?.showHint() else prompt?.showTerm()
    }

    override fun pause() {
        handler.removeCallbacks(timeUp)
    }

    override fun resume() {
        handler.removeCallbacks(timeUp)
        // The duration in seconds becomes milliseconds for the delay.
        prompt?.let { if (!it.isInteractive()) handler.postDelayed(timeUp, it.getDurationSeconds() * 1000L) }
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).showActionBarAndDrawable(false)
    }

    override fun onPause() {
        super.onPause()
        (requireActivity() as MainActivity).showActionBarAndDrawable(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops every pending timeUp and showNext, so neither runs after the view is gone.
        handler.removeCallbacksAndMessages(null)
        questionFactory.releaseTermSource()
    }

    companion object {
        private const val ANSWER_SHOWN_MILLIS = 1000L
    }
}
