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
