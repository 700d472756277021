package jp.selsadex.kanjisenpai

import kotlin.math.sqrt

/**
 * Point (x,y) as integer-values.
 */
data class RawPoint(
    var x: Int = 0,
    var y: Int = 0) {

    /**
     * The product is computed in Int before it becomes a Float, so very large coordinates can
     * overflow.
     */
    fun dot(a: RawPoint): Float = (x * a.x + y * a.y).toFloat()

    fun distanceSquared(other: RawPoint): Float = ((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y)).toFloat()

    fun distance(other: RawPoint): Float = sqrt(distanceSquared(other).toDouble()).toFloat()

    /**
     * The arguments are swapped compared with the usual atan2(y, x), so the angle is measured from
     * the y axis.
     */
    fun angle(a: RawPoint): Double = Math.atan2((x - a.x).toDouble(), (y - a.y).toDouble())

    operator fun minus(a: RawPoint): RawPoint = RawPoint(x - a.x, y - a.y)

    /**
     * The result is truncated toward zero, e.g. (3,-3)*0.5 gives (1,-1).
     */
    operator fun times(scale: Float): RawPoint {
        return RawPoint(
                (x * scale).toInt(),
                (y * scale).toInt()
        )
    }

    override fun toString(): String = "[$x,$y]"
}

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
