/*
 * Holds a drawn kanji as an ordered list of strokes; optimize returns a new kanji with each stroke
 * simplified, leaving this one unchanged.
 */
package jp.selsadex.kanjisenpai

class RawKanji {
    val strokeCount: Int
        get() = this.strokes.size

    val strokes = ArrayList<RawStroke>()

    fun optimize(tolerance: Float): RawKanji {
        val k = RawKanji()
        for (s in strokes) {
            k.strokes.add(s.optimize(tolerance))
        }
        return k
    }

    fun removeLastStroke() {
        if (strokes.size > 0)
            strokes.removeAt(strokes.size - 1)
    }

    override fun toString(): String {
        val strokes = StringBuilder()
        var i = 0
        for (stroke in this.strokes) {
            // i is incremented before the separator test, so " / " follows every stroke except the
            // last.
            strokes.append("Stroke ").append(i++).append(": ").append(stroke).append(if (i < strokeCount) " / " else "")
        }
        return strokes.toString()
    }
}
