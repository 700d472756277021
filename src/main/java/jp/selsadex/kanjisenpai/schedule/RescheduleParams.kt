/*
 * Splits a review count across phases and picks answer indices weighted by answerDistribution.
 */
package jp.selsadex.kanjisenpai.schedule

import kotlin.random.Random

data class RescheduleParams(val duration: Int, var reviewCount: Int, val phaseDistribution: FloatArray, val answerDistribution: FloatArray) {

  /**
   * Running sums: for example, [0.2, 0.5, 0.3] gives [0.2, 0.7, 1.0].
   */
  val cumulativeWeights by lazy {
    var sum = 0.0
    answerDistribution.map { sum += it; sum }.toDoubleArray()
  }

  private fun scaledCountFor(i: Int) = (phaseDistribution[i] * reviewCount).toInt()

  fun getReviewRatio() = reviewCount.toDouble() / duration.toDouble()

  // Rounding leftovers go to the phase with the fewest reviews.
  val phaseCounts by lazy {
    val counts = IntArray(phaseDistribution.size) { scaledCountFor(it) }
    val index = phaseDistribution.indices.minByOrNull{ counts[it] } ?: 0
    // For example, 10 reviews over [0.33, 0.33, 0.34] scale to [3, 3, 3], so the leftover 1 goes
    // to index 0.
    counts[index] += reviewCount - counts.sum()
    counts
  }

  fun pickAnswer(): Int {
    val roll = Random.nextDouble()
    // Takes the first index whose running sum reaches the roll, or the last index if none does.
    return cumulativeWeights.indices.find { cumulativeWeights[it] >= roll }
      ?: (cumulativeWeights.size - 1)
  }

}
