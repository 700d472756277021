@file:JvmName("RawPointKt")

package jp.selsadex.kanjisenpai

/**
 * Calculate difference in angles.
 * Counting angles in circle, so alpha=355° and beta=10° is also only 15° difference (and same as alpha=-5°/beta=10°)
 *
 * @param alpha Angle 1 (rad)
 * @param beta Angle 2
 * @return Difference (0-PI)
 */
fun angleDiff(alpha: Double, beta: Double): Double {
    val diff = alpha - beta
    // Angles are taken as at most one turn apart, e.g. 355° and 10° differ by 15°. A difference
    // greater than 2π gives a negative result.
    return Math.min(Math.abs(diff), 2 * Math.PI - Math.abs(diff))
}
