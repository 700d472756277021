/*
 * Sets the default schedule: a new item walks the learning steps and then graduates to REVIEW with
 * a two-day interval. After that, HARD, GOOD and EASY grow the interval by 1.2, by ef, or by 1.3
 * times ef. Each method changes the Review it is given and leaves nextDate to Review.review(). A
 * failed review lowers ease, counts a lapse and goes back to LEARNING through the overridable
 * setPhaseOnReviewAGAIN.
 */
package jp.selsadex.kanjisenpai

import kotlin.math.max

open class ReviewerDefault : Review.Reviewer {
    companion object {
        private val learningSteps = intArrayOf(
            20, 3 * Review.MINUTE, 30 * Review.MINUTE, Review.HOUR, Review.DAY
        ) // intervals in seconds
        const val minEf = 1.3f
        private const val intervalCoef = 1.0f
    }

    override fun onNew(review: Review, answer: Review.Answer) {
        review.phase = Review.Phase.LEARNING
        review.learningStep = 0
        review.setInterval(learningSteps[review.learningStep])
        // EASY on a new item skips learning: onLearning(EASY) graduates it right after step 0 is
        // set.
        if (answer == Review.Answer.EASY) onLearning(review, Review.Answer.EASY)
    }

    override fun onLearning(review: Review, answer: Review.Answer) {
        // re-done from start
        if (answer == Review.Answer.AGAIN || answer == Review.Answer.HARD)
            review.learningStep = 0

        // advancing forward
        if (answer == Review.Answer.GOOD)
            review.learningStep ++

        // default in graduation intervals
        if (answer == Review.Answer.EASY || review.learningStep >= learningSteps.size)
            advanceToReview(review)
        else
            // Interval by learning step
            review.setInterval(learningSteps[review.learningStep])
    }

    override fun onReview(review: Review, answer: Review.Answer) {
        if (answer == Review.Answer.AGAIN) {
            review.lapses++
            review.ef = max(minEf, review.ef - 0.2f)
            setPhaseOnReviewAGAIN(review)
        }
        else { // (answer >= HARD)
            val interval = review.getInterval()
            val ef = review.ef
            // each longer interval is at least one day beyond the previous one
            val intervalHard = constrainedInterval((interval * 1.2).toInt(), interval)
            val intervalGood = constrainedInterval((interval * ef).toInt(), intervalHard)
            val intervalEasy = constrainedInterval((interval.toDouble() * ef * 1.3).toInt(), intervalGood)
            if (answer == Review.Answer.HARD) review.setInterval(intervalHard)
            else if (answer == Review.Answer.GOOD) review.setInterval(intervalGood)
            else if (answer == Review.Answer.EASY) review.setInterval(intervalEasy)

            // update EF
            val efAdditionValue = Review.FACTOR_ADDITION_VALUES[answer.ordinal - 1]
            review.ef = max(minEf, review.ef + efAdditionValue)
        }
    }

    protected open fun setPhaseOnReviewAGAIN(review: Review) {
        // LEARNING <- REVIEW(failed)
        review.phase = Review.Phase.LEARNING
        review.learningStep = 0
        review.setInterval(learningSteps[review.learningStep])
    }

    //-----------
    // at least one day longer than the previous interval
    private fun constrainedInterval(interval: Int, past_interval: Int) : Int {
        // intervalCoef.toInt() is 1, so the first argument passes through unchanged.
        return max(interval * intervalCoef.toInt(), past_interval + Review.DAY)
    }

    protected fun advanceToReview(review: Review) {
        review.phase = Review.Phase.REVIEW
        review.setInterval(Review.firstReviewInterval)
    }
}
