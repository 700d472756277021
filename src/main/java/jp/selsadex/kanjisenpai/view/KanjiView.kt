/*
 * A canvas where the user writes a kanji with a brush. All drawing goes into an offscreen bitmap
 * built from four layers in order: white background, guide grid, the fading target-kanji hint, and
 * the brush strokes. onDraw only copies this bitmap, and markDirty forces a full rebuild at the
 * next draw. Touches are scaled into a 1000-unit space, stored as RawStroke points and painted
 * onto the bitmap canvas while the finger moves. On release, a stroke with more than one point is
 * added to rawKanji and offered to each StrokeListener, which may reject it. Brush size and color
 * are saved to the default shared preferences as strings.
 */
package jp.selsadex.kanjisenpai.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.annotation.Keep

import java.util.LinkedList

import jp.selsadex.kanjisenpai.KanjiCriticize
import jp.selsadex.kanjisenpai.RawKanji
import jp.selsadex.kanjisenpai.RawPoint
import jp.selsadex.kanjisenpai.RawStroke
import jp.selsadex.kanjisenpai.TargetKanji
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.brush.BrushStroke

class KanjiView(context: Context, attributeSet: AttributeSet)
    : SquareView(context, attributeSet) {

    /**
     * Replacing the kanji marks the view dirty, so every layer is redrawn from the new strokes.
     */
    var rawKanji: RawKanji = RawKanji()
        set(value) {
            field = value
            markDirty()
        }

    /**
     * When set, StrokeLayer colors strokes red or green. It has no setter hook, so it takes effect
     * only at the next full redraw.
     */
    var review: KanjiCriticize.Review? = null

    private var bitmap: Bitmap? = null
    /**
     * Kept between redraws so StrokeLayer can paint touch points straight into the bitmap. It is
     * null until the first redraw, and extendStroke does nothing while it is null.
     */
    internal var bmpCanvas: Canvas? = null

    /**
     * The stroke being drawn, from ACTION_DOWN until ACTION_UP; null otherwise.
     */
    internal var currRawStroke: RawStroke? = null

    /**
     * Set by markDirty and cleared only after a successful redrawBitmap.
     */
    private var dirty: Boolean = false
    private val strokeListeners = LinkedList<StrokeListener>()

    private val guidePaint: Paint = GuidePaint()

    private val hintLayer = HintLayer()
    private val strokeLayer = StrokeLayer()
    private val layers = arrayOf<Layer>(
            BackgroundLayer(),
            GridLayer(),
            hintLayer,
            strokeLayer)

    /**
     * In the layout editor this is 45 and no preferences are read. The setter saves the value,
     * rebuilds the brush bristles and redraws.
     */
    var brushSize: Int = if (isInEditMode) 45 else App.getPreferenceInt("prefBrushSize", 45)
        set(brushSize) {
            field = brushSize
            PreferenceManager.getDefaultSharedPreferences(App.instance).edit()
                    .putString("prefBrushSize", field.toString())
                    .apply()
            // The 50, 50 arguments match those used to construct the brush below.
            brush.initBristles(brushSize, 50, 50)
            markDirty()
        }

    /**
     * The setter only saves the color and redraws; the color reaches strokePaint while drawing.
     */
    var brushColor: Int = if (isInEditMode) Color.BLACK else App.getPreferenceInt("prefBrushColor", Color.BLACK)
        set(brushColor) {
            field = brushColor
            PreferenceManager.getDefaultSharedPreferences(App.instance).edit()
                    .putString("prefBrushColor", field.toString())
                    .apply()
            println("Changed Brush Color: ${field}")
            markDirty()
        }
    private var readOnly: Boolean = false

    /**
     * Built from brushSize as it is at construction; later size changes go through initBristles.
     */
    val brush: BrushStroke = BrushStroke(brushSize, 50, 50)

    /**
     * Allocates a new bitmap at the view's size on every call, tries ARGB_8888 and then ALPHA_8,
     * and paints the layers in array order so later layers cover earlier ones. It returns early at
     * width 0, before layout, and leaves dirty set.
     */
    private fun redrawBitmap() {
        if (width == 0) {
            return
        }

        try {
            bitmap = Bitmap
                    .createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            // retried below with the smaller ALPHA_8 format
            bitmap = null
        }

        if (bitmap == null) {
            bitmap = Bitmap
                    .createBitmap(width, height, Bitmap.Config.ALPHA_8)
        }

        bmpCanvas = Canvas(bitmap!!)

        for (layer in layers) {
            layer.draw(bmpCanvas!!)
        }

        dirty = false
    }

    fun addStrokeListener(strokeListener: StrokeListener) {
        strokeListeners.add(strokeListener)
    }

    fun clear() {
        rawKanji = RawKanji()

        markDirty()
    }

    fun markDirty() {
        dirty = true
        invalidate()
    }

    /**
     * Also used by onTouchEvent to take back a stroke that a listener rejected.
     */
    fun undoLastStroke() {
        rawKanji.removeLastStroke()

        markDirty()
    }

    /**
     * Replaces the hint paths; when animated, the hint fades out after a delay.
     */
    fun showTargetKanji(targetKanji: TargetKanji, animated: Boolean) {
        hintLayer.show(targetKanji, animated)
    }

    /**
     * While read-only, onTouchEvent returns false, so touches are not consumed here.
     */
    fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly
    }

    override fun onDraw(canvas: Canvas) {
        // Rebuilds when dirty, or on the first draw when no bitmap exists yet.
        if (dirty) {
            redrawBitmap()
        } else if (bitmap == null) {
            redrawBitmap()
        }

        canvas.drawBitmap(bitmap!!, 0f, 0f, null)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (readOnly) {
            return false
        }

        val x = ev.x.toInt()
        val y = ev.y.toInt()

        val width = width
        val height = height

        // On a 500 px view the scale is 2, so a touch at (250, 100) is stored as (500, 200). The
        // square shape lets one factor serve both axes.
        val scale = 1000f / this.width

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                currRawStroke = RawStroke()

                // Touches at or past the right or bottom edge are not recorded or drawn.
                if (x < width && y < height) {
                    currRawStroke!!.addPoint(RawPoint((x * scale).toInt(), (y * scale).toInt()))

                    // Stroke drawing goes straight onto bmpCanvas; invalidate only recopies the
                    // bitmap, with no full rebuild.
                    strokeLayer.startStroke(ev.x * scale, ev.y * scale)
                }

                invalidate()
            }

            MotionEvent.ACTION_MOVE -> if (x < width && y < height) {
                currRawStroke!!.addPoint(RawPoint((x * scale).toInt(), (y * scale).toInt()))

                // strokePaint is shared through the companion, so the current brush color is set
                // just before painting.
                strokePaint.color = brushColor

                strokeLayer.extendStroke(ev.x * scale, ev.y * scale)
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                // A stroke with one point, such as a tap, is discarded. currRawStroke is cleared
                // in every case.
                if (currRawStroke!!.pointCount > 1) {
                    rawKanji.strokes.add(currRawStroke!!)

                    // The stroke is added before the listeners run, so each one sees it in
                    // rawKanji, and the first rejecting listener removes it again.
                    for (listener in strokeListeners) {
                        val accept = listener.acceptStroke(rawKanji, currRawStroke!!)

                        if (!accept) {
                            undoLastStroke()
                            break
                        }
                    }
                }

                currRawStroke = null
            }
        }

        return true
    }

    /**
     * One drawing pass of the offscreen bitmap; redrawBitmap calls these in a fixed order.
     */
    interface Layer {
        fun draw(canvas: Canvas)
    }

    inner class BackgroundLayer : Layer {
        override fun draw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
        }
    }

    /**
     * Draws in pixels with no scaling: both diagonals, a center cross and the border.
     */
    inner class GridLayer : Layer {
        override fun draw(canvas: Canvas) {
            val width = width
            val height = height

            canvas.drawLine(0f, 0f, width.toFloat(), height.toFloat(), gridPaint)
            canvas.drawLine(0f, height.toFloat(), width.toFloat(), 0f, gridPaint)
            canvas.drawLine((width / 2).toFloat(), 0f, (width / 2).toFloat(), height.toFloat(), gridPaint)
            canvas.drawLine(0f, (height / 2).toFloat(), width.toFloat(), (height / 2).toFloat(), gridPaint)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gridPaint)
        }
    }

    inner class HintLayer : Layer {

        private var paths: Array<Path>? = null
        private var animator: ObjectAnimator? = null
        private var targetKanjiLayerAlpha = 255

        /**
         * Setting baseSize to 1000 puts the SVG coordinates in the same space as the strokes. Each
         * stroke becomes a Path that starts at its first segment's first point and adds one cubic
         * per segment. The curve's two control points and end point are taken from indices 2 to 7.
         */
        private fun buildPaths(kanji: TargetKanji?) {
            if (kanji == null) {
                paths = null
                return
            }

            kanji.baseSize = 1000

            val strokes = kanji.getKanjiSVG().toArrayByStroke()

            paths = Array(strokes.size) {
                idx ->
                val stroke = strokes[idx]

                Path().apply {
                    moveTo(stroke[0][0], stroke[0][1])

                    for (i in stroke) {
                        cubicTo(i[2], i[3], i[4], i[5], i[6], i[7])
                    }
                }
            }
        }

        // Looked up by name through the "targetKanjiLayerAlpha" animation property
        @Keep
        fun setTargetKanjiLayerAlpha(alpha: Int) {
            this.targetKanjiLayerAlpha = alpha

            markDirty()
        }

        /**
         * Applies the current fade alpha to guidePaint, then draws the hint paths in the 1000-unit
         * space.
         */
        override fun draw(canvas: Canvas) {
            if (paths == null) {
                return
            }

            guidePaint.alpha = targetKanjiLayerAlpha

            canvas.save()

            val size = 1000f

            canvas.scale(width / size, height / size)
            paths!!.forEach { path -> canvas.drawPath(path, guidePaint) }

            canvas.restore()
        }

        /**
         * The hint always restarts fully opaque. When animated, any earlier fade is cancelled, and
         * the new one waits 3000 ms and then runs alpha from 255 to 0 over 1000 ms.
         */
        fun show(kanji: TargetKanji, animate: Boolean) {
            buildPaths(kanji)
            setTargetKanjiLayerAlpha(255)

            if (animate) {
                if (animator != null) {
                    animator!!.cancel()
                }

                animator = ObjectAnimator.ofInt(this@HintLayer, "targetKanjiLayerAlpha", 255, 0).setDuration(1000)
                animator!!.startDelay = 3000
                animator!!.start()
            }
        }
    }

    inner class StrokeLayer : Layer {

        /**
         * Becomes true at the first startStroke and is never reset; until then extendStroke starts
         * a stroke instead of drawing.
         */
        private var strokeStarted: Boolean = false

        /**
         * Skips strokes with fewer than two points. It replays the points through the brush the
         * same way live touches are drawn. Stroke colors follow the review if one is set,
         * otherwise brushColor.
         */
        private fun drawStroke(stroke: RawStroke, index: Int) {
            if (stroke.pointCount < 2) {
                return
            }

            val paint = strokePaint
            paint.color = review
                    ?.run {
                        when {
                            fullKanjiFailed() -> Color.RED
                            strokeFailed(index) -> Color.RED
                            else -> Color.GREEN
                        }
                    }
                    ?: brushColor

            val iterator = stroke.pointIterator

            val (startX, startY) = iterator.next()
            startStroke(startX.toFloat(), startY.toFloat())

            while (iterator.hasNext()) {
                val (x, y) = iterator.next()
                extendStroke(x.toFloat(), y.toFloat())
            }
        }

        /**
         * The stroke in progress is drawn first with index 0, then the committed strokes with
         * their own indices.
         */
        override fun draw(canvas: Canvas) {
            if (currRawStroke != null) {
                strokePaint.color = brushColor
                println("Use: ${strokePaint.color}")

                drawStroke(currRawStroke!!, 0)
            }

            rawKanji.strokes
                    .forEachIndexed { idx, s -> drawStroke(s, idx) }
        }


        /**
         * Scales bmpCanvas so the brush works in 1000-unit coordinates. It does nothing before the
         * first bitmap exists.
         */
        fun extendStroke(x: Float, y: Float) {
            if (bmpCanvas == null) {
                return
            }

            bmpCanvas!!.save()

            val size = 1000f

            bmpCanvas!!.scale(width / size, height / size)

            if (strokeStarted) {
                brush.draw(PointF(x, y), bmpCanvas!!, strokePaint)
            } else {
                startStroke(x, y)
            }

            bmpCanvas!!.restore()
        }

        /**
         * Only resets the brush at the start point; nothing is drawn here.
         */
        fun startStroke(x: Float, y: Float) {
            brush.reset(PointF(x, y), 1000)
            strokeStarted = true
        }
    }

    /**
     * These paints are shared by every KanjiView, and drawing changes strokePaint's color.
     */
    companion object {
        val gridPaint: Paint = Paint().apply {
            this.color = Color.LTGRAY
            this.strokeWidth = 1f
            this.strokeCap = Paint.Cap.ROUND
            this.style = Paint.Style.STROKE
            this.isAntiAlias = true
        }

        val strokePaint = Paint().apply {
            this.color = Color.BLACK
            this.alpha = Math.ceil((255 * 100).toDouble()).toInt()
            this.strokeWidth = 20f
            this.strokeCap = Paint.Cap.ROUND
            this.strokeJoin = Paint.Join.ROUND
            this.style = Paint.Style.STROKE
            this.isAntiAlias = true
        }
    }

    /**
     * A light gray, 40-unit hint paint; HintLayer overwrites its alpha on every draw.
     */
    private class GuidePaint : Paint() {
        init {
            this.color = Color.parseColor("#e0e0e0")
            this.strokeWidth = 40f
            this.strokeCap = Paint.Cap.ROUND
            this.style = Paint.Style.STROKE
            this.isAntiAlias = true
        }
    }

    /**
     * Returning false makes KanjiView remove the stroke it has just added, and later listeners are
     * not asked.
     */
    interface StrokeListener {
        fun acceptStroke(kanji: RawKanji, stroke: RawStroke): Boolean
    }
}
