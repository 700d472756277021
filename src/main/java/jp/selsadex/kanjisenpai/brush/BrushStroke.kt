/*
 * Simulates a multi-bristle brush on a Canvas. Bristles sit on a golden-angle spiral, each with an
 * offset, lag ratio and width. Each draw eases every bristle toward the new point and strokes a
 * segment for it. The first draw after a reset only seeds positions, and width shrinks as the
 * speed of the last three moves rises.
 */
package jp.selsadex.kanjisenpai.brush

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class BrushStroke(brushSizePercent: Int, brushWidthPercent: Int, brushStrandsPercent: Int) {

    data class ToeTop(val brushPos: PointF, val ratio: Float, val width: Float) {
        var currentPos: PointF? = null
    }

    private val bristles = mutableListOf<ToeTop>()

    private val speeds = mutableListOf<Float>()

    private var lastPos: PointF? = null

    /**
     * Set by reset. draw divides distance by it only after a reset, since lastPos starts null.
     */
    private var scale = 0

    init {
        initBristles(brushSizePercent, brushWidthPercent, brushStrandsPercent)
    }

    private fun drawBristles(currentPos: PointF, scale: Float, canvas: Canvas, paint: Paint) {
        for (bristle in bristles) {
            val dx = currentPos.x + (bristle.brushPos.x * scale)
            val dy = currentPos.y + (bristle.brushPos.y * scale)
            val actualPos = bristle.currentPos!!

            val xDist = actualPos.x - dx
            val yDist = actualPos.y - dy
            // Each bristle closes all but ratio of the gap; with ratio 0.25 and a 40 px gap it
            // ends 10 px short.
            val newX = dx + (xDist * bristle.ratio)
            val newY = dy + (yDist * bristle.ratio)

            paint.strokeWidth = 1.5f * scale * bristle.width

            canvas.drawLine(actualPos.x, actualPos.y, newX, newY, paint)

            bristle.currentPos = PointF(newX, newY)
        }

        lastPos = PointF(currentPos.x, currentPos.y)
    }

    fun draw(endPoint: PointF, canvas: Canvas, paint: Paint) {
        if (lastPos == null || (bristles.isNotEmpty() && bristles[0].currentPos == null)) {
            reset(endPoint, 100)
            return
        }

        val speed = GoldenAngle.distance(lastPos!!, endPoint) / scale
        speeds.add(speed)
        if (speeds.size > 3) {
            speeds.removeAt(0)
        }

        val avgSpeed = speeds.sum() / speeds.size
        // Faster strokes draw thinner lines, down to nothing at the speed cap
        val minSpeed = 0.0f
        val maxSpeed = 101
        // The cap is 101 * 0.0025 = 0.2525. An average of 0.1 gives scaleFromSpeed of about 0.60
        // and a final scale of about 0.30, while any average at or above the cap gives zero width.
        val boundedSpeed = min(avgSpeed, (maxSpeed - minSpeed) * 0.0025f)
        val scaleFromSpeed = 1.0f - (boundedSpeed / ((maxSpeed - minSpeed) * 0.0025f))

        val scale = scaleFromSpeed * 0.005f * 100.0f

        drawBristles(endPoint, scale, canvas, paint)
    }

    fun initBristles(brushSizePercent: Int, brushWidthPercent: Int, brushStrandsPercent: Int) {
        val maxSize = 150f
        val minSize = 5f

        val bristleSize = minSize + ((brushSizePercent / 100f) * (maxSize - minSize))

        // Strand count runs from 12 at 0 percent to 36 at 100 percent.
        val numBristles = ceil(brushStrandsPercent * 0.01f * 24.0f + 12.0).toInt()

        var strandWidth = bristleSize * (0.05f + 0.95f * (brushWidthPercent * 0.01f))

        var distFromBase = 0.0f

        bristles.clear()
        for (i in 0 until numBristles) {
            val angle = i * GoldenAngle.angleStep

            val distX = cos(angle).toFloat() * distFromBase
            val distY = sin(angle).toFloat() * distFromBase

            // Bristles further from the center trail further behind
            val lag = distFromBase / bristleSize * 0.25f + 0.25f

            bristles.add(ToeTop(PointF(distX, distY), lag, strandWidth))

            val allottedSize = bristleSize - distFromBase
            // Each step covers 20 percent of the remaining radius. With bristleSize 100 the
            // distances go 0, 20, 36, 48.8, nearing the edge but never reaching it.
            distFromBase = bristleSize - allottedSize * 0.8f

            strandWidth *= 0.9f
        }
    }

    fun reset(pos: PointF, brushSize: Int) {
        for (bristle in bristles) {
            bristle.currentPos = pos
        }
        speeds.clear()
        lastPos = pos
        scale = brushSize
    }

}
