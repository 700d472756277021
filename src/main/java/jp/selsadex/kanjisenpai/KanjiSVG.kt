package jp.selsadex.kanjisenpai

import java.util.Locale
import java.util.Scanner

/**
 * Use this class to load a kanji from SVG stroke-data
 */
class KanjiSVG {
    private val strokes = ArrayList<Stroke>()
    var zoom = 1.toFloat() // Unscaled until setBaseSize: the path's own grid, 109 or 1000

    private class Stroke() {
        val curves = ArrayList<Curve>()
    }

    private inner class Curve(var xs: Float,var ys: Float,var x1: Float,var y1: Float,var x2: Float,var y2: Float,var xe: Float,var ye: Float) {
        fun scale() { // Multiply all coordinates by the zoom factor
            xs *= zoom
            ys *= zoom
            x1 *= zoom
            y1 *= zoom
            x2 *= zoom
            y2 *= zoom
            xe *= zoom
            ye *= zoom
        }

        /**
         * @return All 8 float values as an array
         */
        fun toArray(): FloatArray =  floatArrayOf(xs, ys, x1, y1, x2, y2, xe, ye)

        override fun toString(): String
            = "Curve (xs=$xs,ys=$ys,x1=$x1,y1=$y1,x2=$x2,y2=$y2,xe=$xe,ye=$ye)"
    }

    private fun parsePath(path: String): Stroke {
        var path = path
        var firstKey: Char
        var lastKey = ' '
        var xs = 0.0.toFloat() // start-point x
        var ys = 0.0.toFloat() // start-point y
        var x1 = 0.0.toFloat() // control-point 1 x
        var y1 = 0.0.toFloat() // control-point 1 y
        var xe = 0.0.toFloat() // end-point x
        var ye = 0.0.toFloat() // end-point y
        var x2 = 0.0.toFloat() // control-point 2 x
        var y2 = 0.0.toFloat() // control-point 2 y
        var number: String? = null
        var relative = false // lowercase = relative = 'true'

        val stroke = Stroke()

        // Prefixing each minus with a comma splits packed numbers like "10-5" into "10" and "-5";
        // a leading minus just yields an empty token that the next step collapses.
        path = path.replace("-".toRegex(), ",-") // Negative numbers as separator
        // Commas around each command letter make it its own token. Lowercase 'd' is not a command
        // in this set, so a path using it is left glued to its numbers.
        path = path.replace("([MmCcDSsZz])".toRegex(), ",$1,") // SVG-commands as separator
        path = path.replace(" ".toRegex(), ",") // Spaces as separator
        // Collapsing repeated separators keeps the scanner from seeing empty tokens. A separator
        // at the very start still yields one empty first token.
        path = path.replace(",,+".toRegex(), ",") // Multiple separators as single one

        val sc = Scanner(path).useDelimiter(",")
        sc.useLocale(Locale.US) // Avoids number-conversion errors

        while(sc.hasNext()) {
            number = sc.next()
            // An empty token throws here, so a path starting with a separator fails on the first
            // read.
            firstKey = number!![0]
            if (Character.isDigit(firstKey) || firstKey == '-') { // Repeat for example 'M'
                // No command, just numbers... Repeat last key-stroke...
            } else {
                // Clearing number makes the branches below read their first value from the
                // scanner; when a bare number repeats the last command, that number is used as the
                // first value instead.
                number = null // was only a command
                relative = Character.isLowerCase(firstKey)
                lastKey = Character.toUpperCase(firstKey)
            }
            // A repeated 'M' with no letter in front reads two more tokens and drops the number
            // already taken.
            if (lastKey == 'M') {
                // moveTo // M x, y or m dx, dy
                xs = java.lang.Float.parseFloat(sc.next())
                ys = java.lang.Float.parseFloat(sc.next())
            } else if (lastKey == 'C') {
                // curveTo // C x1, y1, x2, y2, xe, ye || c dx1, dy1,dx2,dy2,xe,ye
                x1 = java.lang.Float.parseFloat(number ?: sc.next())
                y1 = java.lang.Float.parseFloat(sc.next())
                x2 = java.lang.Float.parseFloat(sc.next())
                y2 = java.lang.Float.parseFloat(sc.next())
                xe = java.lang.Float.parseFloat(sc.next())
                ye = java.lang.Float.parseFloat(sc.next())
                if (relative) {
                    x1 += xs
                    y1 += ys
                    x2 += xs
                    y2 += ys
                    xe += xs
                    ye += ys
                }
                // The curve is built before xs/ys move to the end point so it keeps its own start
                // point; relative offsets above were also taken from that start.
                val curve = Curve(xs, ys, x1, y1, x2, y2, xe, ye)
                xs = xe
                ys = ye
                // Scaling applies to the curve's copy only; xs, ys, x2, y2 stay unscaled so the
                // following relative and smooth commands work in path units.
                curve.scale()
                stroke.curves.add(curve)
            } else if (lastKey == 'S') {
                // curveTo contunroal // S x2, y2, xe, ye || s dx2,dy2,dxe,dye
                val midx = java.lang.Float.parseFloat(number ?: sc.next())
                val midy = java.lang.Float.parseFloat(sc.next())

                // The first control point is the reflection of the previous second control point
                // about the current point, e.g. xs=50, x2=40 gives x1=60. Before any 'C' or 'S',
                // x2/y2 are still 0.
                x1 = 2 * xs - x2 // Reflect  first control points
                y1 = 2 * ys - y2
                x2 = midx
                y2 = midy
                xe = java.lang.Float.parseFloat(sc.next())
                ye = java.lang.Float.parseFloat(sc.next())
                // The reflected x1/y1 are already absolute, so only the read values get the
                // offset.
                if (relative) {
                    x2 += xs
                    y2 += ys
                    xe += xs
                    ye += ys
                }
                val curve = Curve(xs, ys, x1, y1, x2, y2, xe, ye)
                xs = xe
                ys = ye
                curve.scale()
                stroke.curves.add(curve)
            } else if (lastKey == 'Z') {
                //close path, ignore
            } else {
                // Any other command ends parsing quietly and keeps the curves read so far.
                break // Unknow key
            }
        }

        sc.close()
        return stroke
    }

    /**
     * Add stroke via a SVG-path, most times given as "d=" tag inside of a SVG-file.
     * Not much checking, any syntax-errors will cause a crash!
     * Not much support of the SVG-standard, reads only 'm', 'c', 's' and 'z' at the moment
     * @param path The path with which the stroke will be created. Currently only Command M, C, S and Z are supported.
     */
    fun addStrokeFromPath(path: String) {
        strokes.add(parsePath(path))
    }

    /**
     * Returns the amount of curves in each stroke.
     * Together with the kanji-grid and performance this helps to handle the recognition of kanji.
     * @return IntArray with the curve-count of each stroke
     */
    fun getCurveCountByStroke(): IntArray {
        val count = IntArray(strokes.size)
        var i = 0
        while (i < count.size) {
            count[i] = strokes[i].curves.size
            i++
        }
        return count
    }

    /**
     * Converts a SVG-path to a stroke and returns it
     *
     * @param path SVG-path as used in the Kanji-SVG-files
     * @return the raw-stroke
     */
    fun rawStrokeFromPath(path: String): RawStroke {
        val stroke = parsePath(path)
        val raw = RawStroke()
        for (curve in stroke.curves) {
            raw.addBezier(curve.xs.toDouble(), curve.ys.toDouble(), curve.x1.toDouble(), curve.y1.toDouble(), curve.x2.toDouble(), curve.y2.toDouble(), curve.xe.toDouble(), curve.ye.toDouble())
        }
        return raw
    }

    /**
     * Modify SVG-data to fit into a standard size.
     * .kvg standard size is 109x109, the main .svg files a 1000x1000.
     * Optimized values are better for drawing and converting the SVG-files for using
     * @param size The new size to which the points were roughly stretched
     * @return The new zoom-factor for the stroke-data
     */
    fun setBaseSize(size: Int): Float {
        // zoom is size / 109, e.g. setBaseSize(1000) gives about 9.17. It only affects curves
        // parsed after the call, because scaling happens once at parse time.
        zoom = size / BASE_SIZE.toFloat()
        return zoom
    }

    /**
     * @return Array with all curves of all strokes, each with coordinates (x-start, y-start, ... y-end)
     */
    fun toArray(): Array<FloatArray> {
        val curves = ArrayList<Curve>()
        for (stroke in strokes) {
            curves.addAll(stroke.curves)
        }
        // The strokes are flattened into one list, so stroke boundaries are lost here; use
        // getCurveCountByStroke or toArrayByStroke to keep them.
        return curves.map { it.toArray() }.toTypedArray<FloatArray>()
    }

    /**
     * @return Array with all strokes, first dimensions represents each stroke.
     * for stroke-order and drawing a kanji. Uses FloatArray for each curve.
     */
    fun toArrayByStroke(): Array<Array<FloatArray>> = strokes.map {it.curves.map { it.toArray() }.toTypedArray() }.toTypedArray()

    companion object {
        const val BASE_STANDARD = 1000
        const val BASE_SIZE = 109
    }
}
