/*
 * Gives the golden angle, 2π/(1+φ) ≈ 2.40 radians, for spacing bristles, plus the Euclidean
 * distance between two PointF values.
 */
package jp.selsadex.kanjisenpai.brush

import android.graphics.PointF
import kotlin.math.pow
import kotlin.math.sqrt

object GoldenAngle {

    // The golden angle in radians
    val angleStep: Double

    init {
        val goldenRatio = (1.0 + sqrt(5.0)) / 2.0
        angleStep = 2.0 * Math.PI * (1.0 / (1.0 + goldenRatio))
    }

    fun distance(v1: PointF, v2: PointF) = v1.pointDistance(v2)

    private fun PointF.pointDistance(other: PointF): Float =
        sqrt((other.x - x).pow(2) + (other.y - y).pow(2))

}
