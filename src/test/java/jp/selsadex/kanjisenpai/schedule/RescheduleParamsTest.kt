package jp.selsadex.kanjisenpai.schedule

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RescheduleParamsTest {
    @Test
    fun normalizedDistributionsGiveThePerPhaseQuotas() {
        // short of 1: the shortfall is split evenly
        val phases = DistributionNormalizer(floatArrayOf(0.5f, 0.2f, 0.1f)).toFloatArray()
        assertArrayEquals(floatArrayOf(0.57f, 0.27f, 0.17f), phases, 0.001f)
        // over 1: scaled down
        val answers = DistributionNormalizer(floatArrayOf(1f, 1f, 1f, 1f)).toFloatArray()
        assertArrayEquals(floatArrayOf(0.25f, 0.25f, 0.25f, 0.25f), answers, 0.001f)

        val params = RescheduleParams(60, 100, phases, answers)
        // truncation leaves 1 over, which goes to the smallest quota
        assertArrayEquals(intArrayOf(57, 27, 16), params.phaseCounts)
        assertEquals(100, params.phaseCounts.sum())
        assertArrayEquals(doubleArrayOf(0.25, 0.5, 0.75, 1.0), params.cumulativeWeights, 0.001)
    }
}
