/*
 * Recomputes study review dates. computeParams derives RescheduleParams from recent study logs and
 * per-phase due counts, and normalizeParams puts floors on them and normalizes them. reschedule
 * first places overdue reviews, phase by phase, into the daily buckets of one ReviewScheduler. It
 * then places the future reviews into the same scheduler, so they only get the room left over, and
 * writes every changed review back. navigateToReschedule stores a callback that onRescheduled runs
 * once and then clears, so the two calls go in pairs.
 */
package jp.selsadex.kanjisenpai.schedule

import android.app.Activity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.db.RescheduleReview
import kotlin.math.max

/**
 * Calendar.add carries the change over month and year ends in the default time zone.
 */
fun addDays(date: Date, days: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    cal.add(Calendar.DATE, days)
    return cal.time
}

/**
 * Duration is floored at 60 and review count at 30, e.g. a duration of 45 becomes 60, and both
 * distributions go through DistributionNormalizer.
 */
fun normalizeParams(fixed: RescheduleParams): RescheduleParams {
    return RescheduleParams(
        max(fixed.duration, 60),
        max(fixed.reviewCount, 30),
        DistributionNormalizer(fixed.phaseDistribution).toFloatArray(),
        DistributionNormalizer(fixed.answerDistribution).toFloatArray()
    )
}

/**
 * Reads at least five days of logs, so a request for 2 days still averages over 5.
 */
fun computeParams(days: Int): RescheduleParams {
    val fixedDays = max(days, 5)
    val logs = App.instance.dataBase.studyLogDao().get(fixedDays)

    // Average of the values or, if there are none, of the default answer distribution.
    fun avg(transform: (StudyLog) -> Int): Double {
        val arr = logs.map(transform)
        return arr.ifEmpty { listOf(0, 0, 0, 1) }.average()
    }

    // The largest of the four answer averages, at least 1, so dividing by it gives ratios of at
    // most 1; e.g. averages 2, 1, 6, 3 give 0.33, 0.17, 1, 0.5 before normalizing.
    val answerMax = max(
        doubleArrayOf(
            avg({ it.again }),
            avg({ it.hard }),
            avg({ it.good }),
            avg({ it.easy })
        ).maxOrNull()!!,
        1.0
    )

    // Counts reviews due by 03:00 three days from now, grouped by phase.
    val reviews = App.instance.dataBase.studyReviewDao().countDueByPhase(
        setHourMinuteSecond(addDays(Date(), 3), 3)
    )

    // The total is floored at 1 so the division cannot be by zero; counts 10, 30, 60 give weights
    // 0.1, 0.3, 0.6, and a phase with no row gets 0.
    val phaseMax = max(reviews.fold(0) { sum, l -> sum + l.count}, 1)
    val phaseWeights = (0..2).map {
        val count = reviews.firstOrNull { l -> l.phase == it }?.count ?: 0
        count.toFloat() / phaseMax
    }.toFloatArray()

    // With no logs the duration average is NaN, which toInt turns into 0 and the floor raises to
    // 60; the review count is the integer total of new, learning and review answers divided by the
    // day count.
    return normalizeParams(
        RescheduleParams(
            (logs.map { log -> log.duration }.average()).toInt(),
            (logs.fold(0) { sum, log -> sum + log.newCount + log.learning + log.review } / fixedDays),
            phaseWeights,
            (0..3).map { i -> (doubleArrayOf(avg({ it.again }), avg({ it.hard }), avg({ it.good }), avg({ it.easy }))[i] / answerMax).toFloat() }.toFloatArray()
        )
    )
}

/** Run by onRescheduled, once the reschedule that navigateToReschedule opened is done. */
private var onRescheduledCallback: (() -> Unit)? = null

/**
 * The callback lives in a file-level variable, so a second call before onRescheduled replaces the
 * first one.
 */
fun navigateToReschedule(activity: Activity, onFinishCallback: () -> Unit) {
    onRescheduledCallback = onFinishCallback
    Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.rescheduleFragment)
}

/** Returns from the reschedule screen to the one that opened it. */
fun NavController.onRescheduled() {
    // The screen is popped before the callback runs, and the callback is cleared so a repeated
    // call does nothing.
    popBackStack()
    onRescheduledCallback?.invoke()
    onRescheduledCallback = null
}

/**
 * Normalizes the input again, so callers may pass raw params; the result is always 0.
 */
fun reschedule(paramsInput: RescheduleParams): Int {
    val params = normalizeParams(paramsInput)
    FileLogger.instance.logDebug("Reschedule", "$params, ${params.getReviewRatio()}, ${params.cumulativeWeights.joinToString(",")}")
    FileLogger.instance.logDebug("Reschedule", params.phaseCounts.joinToString(","))
    val now = setHourMinuteSecond(Date(), 3) // Start at "midnight".
    // Reorder and assign new date to past events as if future events didn't exist.
    // This will positionate the non-reviewed cards to the next available date.
    FileLogger.instance.logDebug("Reschedule", "* Past reviews (from $now)")
    val reviewDao = App.instance.dataBase.studyReviewDao()
    // The index of each source (0 NEW, 1 LEARNING, 2 REVIEW) is also the slot passed to the
    // scheduler for its reviews.
    val past = ReviewSourceSet(
        arrayOf(
            ReviewSourceSet.ReviewSource(reviewDao.getDueReviews(now, Review.Phase.NEW)),
            ReviewSourceSet.ReviewSource(reviewDao.getDueReviews(now, Review.Phase.LEARNING)),
            ReviewSourceSet.ReviewSource(reviewDao.getDueReviews(now, Review.Phase.REVIEW))
        )
    )
    // Each bucket the scheduler creates gets params.phaseCounts and three zeroed counters.
    val scheduler = ReviewScheduler(3) {
        ReviewScheduler.DailyQuota(
            params.phaseCounts,
            kotlin.intArrayOf(0,0,0)
        )
    }
    // Finds the first date from the given date that has room for the slot, counts the review in
    // that bucket, and returns the date; the past pass, the future pass and applyAnswer all share
    // it.
    fun pastPlaceReview(review: RescheduleReview, date: Date, answer: Int) : Date {
        val availableDate = scheduler.nextAvailableDate(answer, date)
        scheduler.bucketFor(availableDate).increment(review, answer)
        return availableDate
    }
    // Spread reviews on the same date 10 seconds apart.
    val addTime = 10 * 1000
    // Each round takes at most one review from each source, so the phases take turns as the
    // buckets fill.
    while (past.hasPending()) {
        for (idx in past.sources.indices) {
            val review = past.nextReview(idx) ?: continue
            // Schedule at the next available date and increment.
            val intendedDate = pastPlaceReview(review, now, idx)
            // Offset by the number of cards already in the bucket of that date.
            review.nextDate = intendedDate.time + scheduler.bucketFor(intendedDate).total() * addTime
            // Apply the params; the callback places reviews again.
            scheduler.applyAnswer(review, params) { l -> pastPlaceReview(l, Date(l.nextDate), PhaseClamp.clampedPhase(l)) }
        }
    }
    // This block only writes per-date and per-phase counts to the debug log.
    val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.US)
    FileLogger.instance.logDebug("Reschedule", "RESULT")
    FileLogger.instance.logDebug("Reschedule", past.sources.map{ it.data.size }.joinToString(", "))
    FileLogger.instance.logDebug("Reschedule", past.sources.sumOf { it.data.size }.toString())
    past.sources.flatMap { it.data.toList() }.sortedBy { it.nextDate }.groupBy{ sdf.format(Date(it.nextDate)) + "." + it.phase }.forEach { FileLogger.instance.logDebug("Reschedule", "> ${it.key}: ${it.value.size}") }
    FileLogger.instance.logDebug("Reschedule", past.sources.flatMap { it.data.toList() }.groupBy{ sdf.format(Date(it.nextDate)) + "." + it.phase }.map { it.value.size }.sum().toString())
    FileLogger.instance.logDebug("Reschedule", "END RESULT")
    // Collect every review from now until the skip date.
    // Distribute the new dates with respect to params and the newly reordered reviews.
    FileLogger.instance.logDebug("Reschedule", "* Future reviews")
    // Future reviews run after the overdue ones, so they only take whatever room is left in the
    // buckets.
    val futureReviews = reviewDao.getReviewsBetween(now, Review.SKIP_DATE)
    val future = ReviewSourceSet(
        arrayOf(
            ReviewSourceSet.ReviewSource(futureReviews)
        )
    )
    while (future.hasPending()) {
        // The set holds a single source, and hasPending has just found an element in it.
        val review = future.nextReview(0)!!
        // Place in the bucket.
        val intendedDate = pastPlaceReview(review, Date(review.nextDate), PhaseClamp.clampedPhase(review))
        // Example: if the bucket holds 4 reviews after this one is counted, the review lands
        // 40,000 ms after that bucket's date.
        review.nextDate = intendedDate.time + scheduler.bucketFor(intendedDate).total() * addTime
        scheduler.applyAnswer(review, params) { l -> pastPlaceReview(l, Date(l.nextDate), PhaseClamp.clampedPhase(l)) }
    }
    FileLogger.instance.logDebug("Reschedule", "RESULT2")
    FileLogger.instance.logDebug("Reschedule", future.sources.map{ it.data.size }.joinToString(", "))
    FileLogger.instance.logDebug("Reschedule", future.sources.sumOf { it.data.size }.toString())
    (past.sources + future.sources).flatMap { it.data.toList() }.sortedBy { it.nextDate }.groupBy{ sdf.format(Date(it.nextDate)) }.forEach { FileLogger.instance.logDebug("Reschedule", "> ${it.key}: ${it.value.size}") }
    FileLogger.instance.logDebug("Reschedule", "END RESULT2")
    // Update reviews.
    FileLogger.instance.logDebug("Reschedule", "UPDATING")
    // nextDate was changed in place on these review objects, and both sets are written back in one
    // call.
    val reviewsToUpdate = future.sources + past.sources
    App.db.reviewTable().updateReviews(reviewsToUpdate)
    FileLogger.instance.logDebug("Reschedule", "END UPDATING")
    return 0
}

/**
 * Sets the time of day in the default time zone and zeroes the milliseconds, e.g. hour 3 gives
 * 03:00:00.000 on the same day.
 */
fun setHourMinuteSecond(date: Date, hour: Int, min: Int = 0, sec: Int = 0): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    cal[Calendar.HOUR_OF_DAY] = hour
    cal[Calendar.MINUTE] = min
    cal[Calendar.SECOND] = sec
    cal[Calendar.MILLISECOND] = 0
    return cal.time
}
