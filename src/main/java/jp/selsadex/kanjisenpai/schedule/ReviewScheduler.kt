/*
 * Applies answers to stored reviews and spreads reviews over days under per-phase daily quotas.
 * applyAnswer rebuilds a Review from a RescheduleReview, applies one answer picked by params and
 * hands the new state to a callback. nextAvailableDate only finds a day with room; counting a
 * review into that day is left to the caller through bucketFor and increment. lastDates keeps, for
 * each phase, the latest day handed out.
 */
package jp.selsadex.kanjisenpai.schedule

import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.db.RescheduleReview
import java.util.Calendar
import java.util.Date

class ReviewScheduler(numberOfPhases: Int, val reviewsCountFactory: () -> DailyQuota) {

    private val bucketsByDate = mutableMapOf<Date, DailyQuota>()
    /**
     * Date(0) marks a phase that has not been given a date yet.
     */
    private val lastDates : Array<Date> = Array(numberOfPhases, {Date(0)})

    // -----------------------------------------------------------------------------------------

    fun applyAnswer(
            review: RescheduleReview,
            params: RescheduleParams,
            processReview: (RescheduleReview) -> Unit) {

        val r = Review()
        r.nextDate = Date(review.nextDate)
        r.phase = Review.Phase.values()[review.phase]
        r.interval = review.interval
        r.ef = review.ef
        r.learningStep = review.learningStep

        // A single answer is applied per call
        for (i in 1..1) {
            r.baseCalendar = Calendar.getInstance().apply {setTime(r.nextDate)}
            val answer = Review.Answer.values()[params.pickAnswer()]
            r.review(answer)

            processReview(RescheduleReview(review.id, review.termId, r.phase.ordinal, r.learningStep,
                    r.nextDate!!.time, r.interval, r.ef))
        }
    }

    fun nextAvailableDate(phase: Int, from: Date): Date {
        var targetDate = setHourMinuteSecond(from, 3)
        if (targetDate < lastDates[phase]) {
            targetDate = lastDates[phase]
        }

        // For example, say the last date is day 8. A request from day 5 is clamped to day 8, and
        // if day 8 is full, the result day 9 becomes the new last date. A request from day 12
        // returns day 12 or later but leaves the last date at day 8.
        val isNewestDate = targetDate == lastDates[phase] || lastDates[phase] == Date(0)

        while (!bucketFor(targetDate).hasRoom(phase)) {
            targetDate = addDays(targetDate, 1)
        }

        if (isNewestDate) {
            lastDates[phase] = targetDate
        }
        return targetDate
    }

    /**
     * Creates and keeps an empty quota from the factory on the first lookup of a date, so even a
     * room check adds a bucket.
     */
    fun bucketFor(date: Date) = bucketsByDate.getOrPut(date, reviewsCountFactory)

    // -----------------------------------------------------------------------------------------

    data class DailyQuota(val maxPerBucket : IntArray, val countPerBucket : IntArray) {

        fun increment(review: RescheduleReview, phase: Int) {
            countPerBucket[phase]++
        }

        fun total() = countPerBucket.sum()

        // Phase indexes both arrays, so they must be at least numberOfPhases long.
        fun hasRoom(phase: Int) = countPerBucket[phase] < maxPerBucket[phase]

        override fun toString() = countPerBucket.joinToString(prefix = "count:[", separator = ",", postfix = "]")
    }
}
