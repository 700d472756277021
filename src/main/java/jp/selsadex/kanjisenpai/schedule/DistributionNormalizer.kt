package jp.selsadex.kanjisenpai.schedule

import kotlin.math.max

internal object DistributionNormalizer {
    /**
     * Each value is first raised to the 2% floor. Over 1 they are scaled down, otherwise the
     * shortfall is split evenly, e.g. [0.5, 0.2, 0.1] gets about 0.067 added to each.
     */
    operator fun invoke(fixedDistribution: FloatArray): List<Float> {
        val minPercent = 2f
        val minElement = fixedDistribution.map{ max(minPercent / 100, it) }
        val total = minElement.sum()
        val size = minElement.size
        val normalizedValues =
            if (total > 1)
                minElement.map { it / total }
            else {
                minElement.map { it + (1 - total) / size }
            }

        return normalizedValues.map { FloatRounder.round(it, 2) }
    }
}
