/*
 * Holds one study item's spaced-repetition state and advances it when an answer is recorded.
 * review() tallies the answer, hands the item to its Reviewer by current phase, and the Reviewer
 * rewrites phase, step, ease and interval through this class's setters. review() then sets
 * nextDate to baseCalendar (or the current time) plus the interval in seconds. The phase setter
 * stamps the time each phase other than SKIP is entered.
 */
package jp.selsadex.kanjisenpai

import jp.selsadex.kanjisenpai.db.BaseEntity
import jp.selsadex.kanjisenpai.schedule.addDays
import jp.selsadex.kanjisenpai.schedule.setHourMinuteSecond
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random

@Suppress("MemberVisibilityCanBePrivate")
open class Review : BaseEntity, Cloneable {
    enum class Phase { NEW, LEARNING, REVIEW, SKIP }
    enum class Answer {AGAIN, HARD, GOOD, EASY;
        fun deteriorate() : Answer {  // one step worse; AGAIN and HARD stay as they are
            return if (this == AGAIN || this == HARD) this else values()[ordinal - 1]
        }
    }

    /**
     * Implementations change the given Review in place and need not touch nextDate, because
     * review() recomputes it after the callback returns.
     */
    interface Reviewer {
        fun onNew(review: Review, answer: Answer)
        fun onLearning(review: Review, answer: Answer)
        fun onReview(review: Review, answer: Answer)
    }

    companion object {
        private val random: Random = Random()
        /**
         * Up to this fraction of an interval is added at random by setInterval(Int).
         */
        private const val intervalRandomness: Float = 0.25f
        /**
         * A month is fixed at 30 days and a year at 360, matching intervalToString rather than
         * real calendar lengths.
         */
        const val YEAR = 31104000 // 12*30* 86400
        const val YEAR_SKIP = 3000
        const val MONTH =  2592000 // 30* 86400
        const val DAY = 24 * 60 * 60   // 86400
        const val HOUR = 60 * 60 // 3600
        const val MINUTE = 60
        const val SECOND = 1

        const val firstReviewInterval = 2 * DAY
        /**
         * After a REVIEW-phase answer, HARD lowers ease by 0.15, GOOD leaves it, and EASY raises
         * it by 0.15; AGAIN has no entry and is handled separately.
         */
        internal val FACTOR_ADDITION_VALUES = floatArrayOf(-0.15f, 0.0f, 0.15f) // use Answer .ordinal - 1 as index

        // far-future date for skipped items
        val SKIP_DATE: Date = Calendar.getInstance().apply { set(YEAR_SKIP, 0, 0) }.time

        internal val reviewerDefault : Reviewer = ReviewerDefault()

        val now : Date
            get() {
                val calendar = Calendar.getInstance()
                return calendar.time
            }
        val today : Date
            get() { return setHourMinuteSecond(addDays(now, 1), 0,0,0) }

        /**
         * Demo that feeds 20 answers to a fresh Review, all GOOD except AGAIN at rounds 10 and 12,
         * and prints the state after each.
         */
        @JvmStatic fun main(args: Array<String>) {
            val p = Review()
            println(p)
            for (i in 0..19) {
                val answer = when (i) {
                    10 -> Answer.AGAIN
                    12 -> Answer.AGAIN
                    else -> Answer.GOOD
                }
                p.review(answer)
                val d = p.nextDate
                System.out.format("[%02d] %5s -> %s\n", i, answer.toString(), p.toString())
            }
        }
    }

    var reviewer: Reviewer = reviewerDefault
    /**
     * Indexed by Phase.ordinal, SKIP included; entries start at the epoch until the phase setter
     * overwrites them.
     */
    var lastTimePhase : Array<Date?> =
        Array(Phase.values().size){ Date(0) }

    /**
     * Stays -1 until the reviewer's onNew sets it to 0; it indexes the reviewer's learning-step
     * table.
     */
    var learningStep = -1
    var count: Array<Int> = Array(Answer.values().size) { 0 } // Count by answer

    /**
     * Multiplies the interval on a GOOD review answer; ReviewerDefault keeps it at 1.3 or above.
     */
    var ef = 2.5f
    /**
     * Each nextDate is counted from this calendar; while it is null, from the time of the answer.
     */
    var baseCalendar: Calendar? = null
    var phase = Phase.NEW
          set(value) {
              field = value
              if (phase != Phase.SKIP) {
                  lastTimePhase[value.ordinal] = Calendar.getInstance().time
              }
          }
    var lapses = 0
    internal var interval = 0
    var nextDate : Date? = null // set by setNextDate()

    fun getInterval(): Int = interval

    /**
     * Keeps the current interval but moves the due date into year 3000; a later review() sends
     * SKIP items to onReview.
     */
    fun doNotStudy() {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, getInterval())
        calendar.set(Calendar.YEAR, YEAR_SKIP)
        phase = Phase.SKIP
        nextDate = calendar.time
    }

    /**
     * EASY makes onNew graduate the item at once, so it ends in REVIEW with firstReviewInterval;
     * counts and lapses are kept, and the EASY count rises by one.
     */
    fun skipToReview() {
        reset()
        review(Answer.EASY)
    }

    val countByAnswer: Map<Answer, Int>
        get() = mapOf(
                    Answer.AGAIN to count[Answer.AGAIN.ordinal],
                    Answer.HARD to count[Answer.HARD.ordinal],
                    Answer.GOOD to count[Answer.GOOD.ordinal],
                    Answer.EASY to count[Answer.EASY.ordinal]
        )

    /**
     * SKIP is left out, so only three of the four stored timestamps are exposed.
     */
    val lastTimePhaseByPhase: Map<Phase, Date?>
        get() = mapOf(
            Phase.NEW to lastTimePhase[Phase.NEW.ordinal],
            Phase.LEARNING to lastTimePhase[Phase.LEARNING.ordinal],
            Phase.REVIEW to lastTimePhase[Phase.REVIEW.ordinal]
        )

    //---------------- general ----------------
    constructor(
        phase: Phase,
        lastTimePhase: Array<Date?>,
        learningStep: Int,
        count: Array<Int>,
        lapses: Int,
        ef: Float,
        interval: Int,
        nextDate: Date
    ) : super(0L, 0L) {
        // The setter stamps the default array, which the next line replaces, so the passed
        // timestamps survive; swapping the two lines would overwrite this phase's entry with the
        // current time.
        this.phase = phase
        this.lastTimePhase = lastTimePhase
        this.learningStep = learningStep
        this.count = count
        this.lapses = lapses
        this.ef = ef
        this.interval = interval
        this.nextDate = nextDate
    }

    constructor() : super(0L, 0L) {
        // A new item is due right away, because interval is still 0 when reset() sets nextDate.
        reset()
    }

    //------------------------------------
    private fun reset() {
        phase = Phase.NEW
        setNextDate()
    }

    //------------------------------------
    // review while dependent on the reviewer rule
    fun review(answer: Answer): Int { // Count up, advance phase and indirectly modify interval
        when (answer) {
            Answer.AGAIN -> count[Answer.AGAIN.ordinal]++
            Answer.HARD -> count[Answer.HARD.ordinal]++
            Answer.GOOD -> count[Answer.GOOD.ordinal]++
            Answer.EASY -> count[Answer.EASY.ordinal]++
        }
        when (phase) {
            Phase.NEW -> reviewer.onNew(this, answer)
            Phase.LEARNING -> reviewer.onLearning(this, answer)
            else -> reviewer.onReview(this, answer)
        }
        // Runs after the reviewer so that nextDate reflects the interval it just set.
        setNextDate()
        return getInterval()
    }

    //------------------------------------
    override fun toString(): String {
        return "$phase,$learningStep,$nextDate (${intervalToString(interval)},${ef}') " +
            "${count[Answer.AGAIN.ordinal]} ${count[Answer.HARD.ordinal]} " +
            "${count[Answer.GOOD.ordinal]} ${count[Answer.EASY.ordinal]} "
    }

    //== protected/general ========================
    protected fun setCount(answer: Answer, count: Int){
        this.count[answer.ordinal] = count }

    protected fun setLastTimePhase(phase: Phase, date: Date){
        this.lastTimePhase[phase.ordinal] = date }

    //-----------------------------------------------------------------------------------------
    // check interval for rationality
    fun setInterval(interval: Int) {
        // Negative input becomes 1. The jitter is a whole number from 0 to a quarter of the
        // interval: 20 gives 20..25, and 3 stays 3 because 0.75 truncates to 0.
        val i = if (interval < 0) 1 else interval
        this.interval = i + random.nextInt((i * intervalRandomness).toInt() + 1)
    }

    protected fun setInterval(interval: Int, isRandom: Boolean) {
        if (isRandom) setInterval(interval)
        else this.interval = interval
    }

    fun addInterval(interval: Int) {
        // Adds the seconds without jitter and re-measures nextDate from baseCalendar or now, not
        // from the old due date.
        this.interval += interval
        setNextDate()
    }

    private fun setNextDate() {
        // Cloned so that adding the interval never moves baseCalendar itself.
        val calendar = (baseCalendar ?: Calendar.getInstance()).clone() as Calendar
        calendar.add(Calendar.SECOND, getInterval())
        nextDate = calendar.time
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    private fun intervalToString(interval: Int) : String {
        // For example, 90061 s gives 0Y-0M-1D 01:01:01, that is 86400 s for the day, 3600 s for
        // the hour, and 61 s left over.
        val y = interval / YEAR
        val m = interval % YEAR / MONTH
        val d = interval % YEAR % MONTH / DAY
        val h = interval % YEAR % MONTH % DAY / HOUR
        val mi = interval % YEAR % MONTH % DAY % HOUR / MINUTE
        val s = interval % YEAR % MONTH % DAY % HOUR % MINUTE / SECOND
        return String.format(Locale.getDefault(), "%dY-%dM-%dD %02d:%02d:%02d", y,m,d,h,mi,s)
    }
}
