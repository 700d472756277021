package jp.selsadex.kanjisenpai

import java.util.BitSet
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * One stroke (=line between two clicks or arcs) of a drawn Kanji
 */
class RawStroke {
    /**
     * Get length of the stroke
     * @return length in pixel
     */
    val length: Int
        get() {
            // With zero or one point, size is at most 0 and the loop does nothing, so the length
            // is 0.
            val size = points.size - 1
            var sum = 0f
            for (i in 0 until size) {
                sum += sqrt(points[i].distanceSquared(points[i + 1]).toDouble()).toFloat()
            }
            // The sum is truncated once at the end, so rounding is not repeated for each segment.
            return sum.toInt()
        }

    val pointCount: Int
        get() = points.size

    val points = ArrayList<RawPoint>()

    val pointIterator: Iterator<RawPoint>
        get() = points.iterator()

    val pointIterable: Iterable<RawPoint>
        get() = points

    private fun simplifyDP2D(tol : Float, v: Array<RawPoint>, j: Int, k: Int,  mk: BitSet) {
        if (k <=j+1) {
            return; // there is nothing to simplify
        }
        // check for adequate approximation by segment S from v[j] to v[k]
        var maxi	= j;          // index of vertex farthest from S
        var maxd2 	= 0f // distance squared of farthest vertex
        // optimize already passes epsilon squared, so this value is used as is and is not squared
        // again.
        val tol2	= tol       // sitance threhold squared

        // test with squared segment length to avoid a sqrt
        // for equal points we just use the distance to the first point
        val us = v[k] - v[j] // segment vector
        val cu = us.dot(us) // segment's length squared

        // test each point v[i] for max distance from S
        // all these vectors are operated upon as if RawPoints... Beware!
        for (i in (j+1) until k) {
            // compute distance squared
            val w = v[i] - v[j]
            val cv = w.dot(us);
            var dv2: Float
            if (cv <= 0) {
                // dv2 = d2(P[i], P[j])
                dv2 = v[i].distanceSquared(v[j])
            } else if (cu <= cv) {
                // dv2 = d2(P[i], P[k])
                dv2 = v[i].distanceSquared(v[k])
            } else {
                // dv2 = d2(P[i], P[j] + (cv / cu) * u)
                val b = cv / cu
                // Subtracting us times -b moves from v[j] along the segment by the fraction b =
                // cv/cu. The times operator truncates the offset to whole pixels.
                val pb: RawPoint = v[j] - us.times(-b)
                dv2 = v[i].distanceSquared(pb)
            }

            // test with current max distance squared

            if (dv2 <= maxd2) {
                continue
            }

            // v[i] is a new max vertex
            maxi	= i
            maxd2	= dv2
        }
        // Points farther than tol2 from the chord split it. If cu is 0, every case uses the
        // distance to v[j].
        if (!(maxd2 > tol2)) {
            return // error is acceptable for this segment
        }
        // split the polyline at the farthest vertex from S
        mk.set(maxi) // mark v[maxi] for the simplified polyline

        // recursively simplify the two subpolylines at v[maxi]
        simplifyDP2D( tol, v, j, maxi, mk)  // polyline v[j] to v[maxi]
        simplifyDP2D( tol, v, maxi, k, mk)  // polyline v[maxi] to v[k]
    }

    /**
     * Simplifies a raw-stroke with the Douglas-Peucker algorithm
     *
     * @param epsilon Distance-tolerance, smaller = more-exact, bigger = rougher but simpler
     * @return The simplified stroke
     */
    fun optimize(epsilon: Float): RawStroke {
        var k = 0 // index into new vertex buffer vn[]
        val n = points.size
        val epsq = epsilon * epsilon

        var  vt = Array(n) { RawPoint() }
        // An empty stroke throws here; at least one point is needed.
        vt[0] = points[0] // start at the beginning
        k = 1
        var pv = 0 // index of the last output vertex

        run {
            var i = 1
            while (i < n) {

                // The check is against the last kept point, not the previous point, so a slow
                // drift of small steps is still collapsed until it has moved epsilon away.
                if (points[i].distanceSquared(points[pv]) < epsq) {
                    ++i
                    continue  // skip vertices that are same as last output vertex
                }
                vt[k++] = points[i] // another output vertex
                pv = i
                ++i
            }
        }
        // finish at the end
        if (pv < n - 1) {
            // Add last vertex
            vt[k++] = points[n - 1]
        }

        // makes k vertices v[] DP-simplified points
        val mark =  BitSet(n)
        mark.set(0);        // mark the first point
        // k-1 is 0 when only one point remains, so both marks hit the same bit and a single point
        // is returned.
        mark.set(k - 1);    // mark the last point

        // Reduce
        simplifyDP2D(epsq, vt, 0, k - 1, mark); // Start at zero with k elements

        // Copy marked vertices
        val st =  RawStroke()
        var v = mark.nextSetBit(0)
        while (v >= 0) {
            st.addPoint(vt[v])
            v = mark.nextSetBit(v + 1) // Next set bit
        }

        return st
    }

    /**
     * Add a cubic bezier-curve to the point-line.
     * Each point is created with a t-step of 0.01.
     *
     * @param x0 Start-point x-coordinate
     * @param y0 Start-point y-coordinate
     * @param x1 Control-point x-coordinate
     * @param y1 Control-point y-coordinate
     * @param x2 Control-point x-coordinate
     * @param y2 Control-point y-coordinate
     * @param x3 End-point x-coordinate
     * @param y3 End-point y-coordinate
     */
    fun addBezier(x0: Double, y0: Double, x1: Double, y1: Double, x2: Double, y2: Double, x3: Double, y3: Double) {
        var x = x0
        var y = y0
        var i = 0f
        // The start point is added here and again when t=0 in the loop, and each curve starts
        // where the previous one ended, so duplicate points are expected.
        addPoint(RawPoint(x.toInt(), y.toInt()))
        // The float step builds up rounding error, so whether t reaches exactly 1 is uncertain;
        // the end point may be skipped or land slightly off.
        while (i <= 1) {
            // B(t)= (1-t)^3*P0 + 3*(1-t)^2*t*P1 + 3*(1-t)*t^2*P2 + t^3*P3, 0<t<1
            val u = (1 - i).toDouble()
            val t = i.toDouble()
            x = u.pow(3.0) * x0 + x1 * 3.0 * t * u.pow(2.0) + x2 * 3.0 * u * t.pow(2.0) + t.pow(3.0) * x3
            y = u.pow(3.0) * y0 + y1 * 3.0 * t * u.pow(2.0) + y2 * 3.0 * u * t.pow(2.0) + t.pow(3.0) * y3
            addPoint(RawPoint(x.toInt(), y.toInt()))
            i += 0.01f
        }
    }

    /**
     * Points are added in-order, duplicates are allowed
     * @param p Point to be added
     */
    fun addPoint(p: RawPoint) {
        points.add(p)
    }

    override fun toString(): String {
        return points.toString()
    }
}
