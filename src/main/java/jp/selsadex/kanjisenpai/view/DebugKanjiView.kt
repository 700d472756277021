/*
 * Draws a recorded kanji's strokes in a 1000-unit square space scaled to the view, for debugging,
 * with stroke colors taken from an optional review. Setting rawKanji triggers a repaint; setting
 * review does not, so a new review shows only at the next repaint. Each stroke is drawn as a
 * circle at its first point, then as segments joining consecutive points.
 */
package jp.selsadex.kanjisenpai.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import jp.selsadex.kanjisenpai.KanjiCriticize
import jp.selsadex.kanjisenpai.RawKanji
import jp.selsadex.kanjisenpai.RawPoint
import jp.selsadex.kanjisenpai.RawStroke

class DebugKanjiView
    (context: Context, attrs: AttributeSet?)
    : SquareView(context, attrs) {

    // A new kanji calls invalidate, so onDraw repaints it.
    var rawKanji: RawKanji? = null
        set(value) {
            field = value
            invalidate()
        }

    // Has no setter hook, so changing it alone does not repaint the view.
    var review: KanjiCriticize.Review? = null

    private val paint: Paint = DebugStrokePaint()

    override fun onDraw(canvas: Canvas) {
        canvas.run {
            save()

            val size = 1000f
            // Points are in 0..1000 units; on a 500 px view both factors are 0.5, so point (1000,
            // 1000) lands on the bottom-right corner.
            scale(this@DebugKanjiView.width / size, this@DebugKanjiView.height / size)

            rawKanji
                ?.run {
                    for ((strokeIdx, rawStroke) in strokes.withIndex()) {
                        var last: RawPoint? = null
                        for (rawPoint in rawStroke.pointIterable) {
                            // Red when the whole kanji failed or this stroke's index failed, green
                            // otherwise, and black when no review is set.
                            val color = review
                                ?.let { review ->
                                    when {
                                        review.fullKanjiFailed() -> Color.RED
                                        review.strokeFailed(strokeIdx) -> Color.RED
                                        else -> {
                                            Color.parseColor("#4caf50")
                                        }
                                    }
                                }
                                ?: Color.BLACK

                            paint.color = color

                            // A stroke's first point draws a circle of radius 20 units; each later
                            // point draws a segment from the previous point.
                            if (last == null) drawCircle(rawPoint.x.toFloat(), rawPoint.y.toFloat(), 20f, paint)
                            else drawLine(last!!.x.toFloat(), last!!.y.toFloat(), rawPoint.x.toFloat(), rawPoint.y.toFloat(), paint)
                            last = rawPoint
                        }
                    }
                }

            restore()
        }
    }

    // A 40-unit, round-capped, anti-aliased outline paint. Its starting green is overwritten for
    // every point in onDraw.
    private class DebugStrokePaint : Paint() {
        init {
            this.color = Color.parseColor("#4caf50")
            this.strokeWidth = 40f
            this.strokeCap = Paint.Cap.ROUND
            this.style = Paint.Style.STROKE
            this.isAntiAlias = true
        }
    }
}
