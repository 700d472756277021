package jp.selsadex.kanjisenpai.schedule

import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.db.RescheduleReview
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RescheduleParamsTest {
    @Test
    fun normalizedDistributionsGiveThePerPhaseQuotas() {
        // short of 1: the shortfall is split evenly
        val phases = DistributionNormalizer(floatArrayOf(0.5f, 0.2f, 0.1f)).toFloatArray()
        // The shares add up to 0.5 + 0.2 + 0.1 = 0.8, so each gets a third of the missing 0.2,
        // about 0.0667 more.
        assertArrayEquals(floatArrayOf(0.57f, 0.27f, 0.17f), phases, 0.001f)
        // over 1: scaled down
        val answers = DistributionNormalizer(floatArrayOf(1f, 1f, 1f, 1f)).toFloatArray()
        // These add up to 4, so each share is divided by 4.
        assertArrayEquals(floatArrayOf(0.25f, 0.25f, 0.25f, 0.25f), answers, 0.001f)
        // an empty phase is raised to the 2% floor, and the shares still add up to 1
        assertArrayEquals(floatArrayOf(0.56f, 0.08f, 0.36f), DistributionNormalizer(floatArrayOf(0.5f, 0f, 0.3f)).toFloatArray(), 0.001f)

        val params = RescheduleParams(60, 100, phases, answers)
        // truncation leaves 1 over, which goes to the smallest quota
        assertArrayEquals(intArrayOf(57, 27, 16), params.phaseCounts)
        assertEquals(100, params.phaseCounts.sum())
        // These are the running sums of the answer shares: 0.25, then 0.25 + 0.25, and so on up to
        // 1.
        assertArrayEquals(doubleArrayOf(0.25, 0.5, 0.75, 1.0), params.cumulativeWeights, 0.001)
    }

    @Test
    fun aGoodAnswerInReviewMultipliesTheIntervalByTheEaseOnce() {
        // All of the phase weight and all of the answer weight sit on the third slot of each
        // array.
        val allGood = RescheduleParams(60, 100, floatArrayOf(0f, 0f, 1f), floatArrayOf(0f, 0f, 1f, 0f))
        var answered: RescheduleReview? = null
        ReviewScheduler(3) { ReviewScheduler.DailyQuota(intArrayOf(1, 1, 1), intArrayOf(0, 0, 0)) }
            .applyAnswer(RescheduleReview(1, 1, Review.Phase.REVIEW.ordinal, 0, 0L, 10 * Review.DAY, 2.5f), allGood) { answered = it }
        // 10 days times 2.5, with up to a quarter more
        assertTrue(answered!!.interval.toString(), answered!!.interval in 25 * Review.DAY..32 * Review.DAY)
    }
}
