/*
 * Draws a kanji stroke by stroke, either statically or as an animation. Assigning targetKanji
 * resets the view and builds one Path per stroke in 1000-unit coordinates, plus cumulative stroke
 * offsets expressed as fractions of the total length. animateAll and animateStroke run an
 * ObjectAnimator over kanjiDrawProgress between two of those fractions, optionally followed by a
 * fade-out, and onDraw turns that single value into finished strokes plus one dash-clipped partial
 * stroke.
 */
package jp.selsadex.kanjisenpai.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.Keep
import androidx.preference.PreferenceManager
import jp.selsadex.kanjisenpai.TargetKanji
import jp.selsadex.kanjisenpai.app.App

class TargetKanjiView(context: Context, attrs: AttributeSet?) : SquareView(context, attrs) {
    private var strokePaths: Array<Path>? = null
    private var startPoints: Array<PointF>? = null
    private var strokeLengths: FloatArray? = null
    /**
     * Holds stroke count plus one entries: entry i is where stroke i begins and the last is the
     * end; after loading they run from 0 to 1.
     */
    private var strokeOffsets: FloatArray? = null
    /**
     * First stroke onDraw paints, set by animateRange.
     */
    private var strokeStart: Int = 0
    private var totalLength: Float  = 0.0f

    var animatorListener: Animator.AnimatorListener? = null

    var targetKanji: TargetKanji? = null
        set(value) {
            reset()
            field = value
            loadStrokes()
        }

    var showStaticKanji: Boolean = false
    var showStartStroke: Boolean = true
    var fadeWhenFullyDrawn: Boolean = true
    var drawPaper: Boolean = false
    /**
     * Evaluated at construction while showStaticKanji still holds false, so this starts at 0;
     * reset applies the flag later.
     */
    private var drawProgress: Float = if (showStaticKanji) 1f else 0f

    /**
     * ObjectAnimator finds these accessors by the name "kanjiDrawProgress", so they are kept from
     * code shrinking; every set redraws.
     */
    @get:Keep
    @set:Keep
    var kanjiDrawProgress: Float
        get() = drawProgress
        set(value) { drawProgress = value ; invalidate() }

    private val strokePaint = StrokePaint()
    private val startPointPaint = StartPointPaint()

    private var animator: Animator? = null
    /**
     * Read once at construction: milliseconds of animation per unit of path length.
     */
    private val animationSpeed: Float = this.getStrokeSpeed() * 0.8f

    class StrokePaint : Paint() {
        init {
            color = Color.parseColor("#4caf50")
            strokeWidth = 40f
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
    }

    class StartPointPaint : Paint() {
        init {
            color = Color.parseColor("#4CE2A7")
            strokeWidth = 40f
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
            alpha = 127
        }
    }

    /**
     * White fill, both diagonals, the centre cross and a border.
     */
    private fun drawGrid(canvas: Canvas) {
        val viewWidth = width
        val viewHeight = height

        canvas.drawColor(Color.WHITE)

        canvas.drawLine(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat(), gridPaint)
        canvas.drawLine(0f, viewHeight.toFloat(), viewWidth.toFloat(), 0f, gridPaint)
        canvas.drawLine((viewWidth / 2).toFloat(), 0f, (viewWidth / 2).toFloat(), viewHeight.toFloat(), gridPaint)
        canvas.drawLine(0f, (viewHeight / 2).toFloat(), viewWidth.toFloat(), (viewHeight / 2).toFloat(), gridPaint)
        canvas.drawRect(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat(), gridPaint)
    }


    private fun loadStrokes() {
        with(targetKanji!!) {
            baseSize = 1000
            // The first two floats of a stroke's first segment are its start point; floats 2 to 7
            // of each segment feed one cubic.
            with(getKanjiSVG().toArrayByStroke()) {
                strokePaths = Array(size) { Path() }
                startPoints = Array(size) { PointF() }
                strokeLengths = FloatArray(size)
                strokeOffsets = FloatArray(size + 1)

                strokeOffsets!![0] = 0f

                for (i in indices) {
                    val stroke = get(i)
                    val path = strokePaths!![i]

                    startPoints!![i] = PointF(stroke[0][0], stroke[0][1])

                    path.moveTo(stroke[0][0], stroke[0][1])
                    for (seg in stroke) {
                        path.cubicTo(seg[2], seg[3], seg[4], seg[5], seg[6], seg[7])
                    }

                    val measure = PathMeasure(path, false)
                    strokeLengths!![i] = 0f
                    do {
                        strokeLengths!![i] += measure.length
                    } while (measure.nextContour())

                    // Running total: stroke lengths 100 and 300 give 0, 100, 400, which the loop
                    // below divides by 400 into 0, 0.25, 1.
                    strokeOffsets!![i + 1] = ( if (i > 0) strokeOffsets!![i] else 0f ) + strokeLengths!![i]
                }
                totalLength = strokeOffsets!![strokeOffsets!!.size - 1]

                for (i in strokeOffsets!!.indices) {
                    strokeOffsets!![i] /= totalLength
                }
            }

        }
    }

    private fun animateRange(start: Int, end: Int) {
        strokePaths ?: return

        animator?.cancel()
        alpha = 1f

        // Indices are clamped to the stroke count, so a stroke number past the last animates from
        // 1 to 1 with zero duration.
        strokeStart = start.coerceAtMost(strokePaths!!.size)
        val strokeEnd = end.coerceAtMost(strokePaths!!.size)

        drawProgress = strokeOffsets!![strokeStart];
        animator = ObjectAnimator.ofFloat(
                this,
                "kanjiDrawProgress",
                strokeOffsets!![strokeStart],
                strokeOffsets!![strokeEnd]).apply {
            // Example: speed preference 1.0 gives 0.8; totalLength 400 and a span from 0.25 to 1
            // give 0.8 × 400 × 0.75 = 240 ms.
            duration = (animationSpeed * totalLength * (strokeOffsets!![strokeEnd] - strokeOffsets!![strokeStart])).toLong()
            interpolator = null // linear
        }

        if (fadeWhenFullyDrawn) {
            val fadeoutAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f).apply {
                duration = 1000
            }
            animator = AnimatorSet().apply {
                play(animator).before(fadeoutAnimator)
            }
        }

        // The listener goes on the outermost animator, so with fading on it hears the end of the
        // fade, not of the drawing.
        animatorListener?.let {
            animator!!.addListener(it)
        }

        animator!!.start()
    }

    private fun getStrokeSpeed(): Float {
        return try {
            PreferenceManager
                    .getDefaultSharedPreferences(App.instance)
                    .getString("keyStrokeSpeed", "1.0")!!.toFloat()
        } catch (e: Exception) {
            // Used when the preference does not parse as a float.
            1.0f
        }
    }

    fun reset() {
        if (animator != null) {
            animator!!.cancel()
            animator = null
        }
        drawProgress = if (showStaticKanji) 1f else 0f // reset back to static or empty
        // A fade-out that ended or was cancelled may have left the view at alpha 0.
        alpha = 1f
        invalidate()
    }

    fun animateAll(): Unit {
        // Null until a kanji is loaded, in which case nothing animates.
        strokeLengths?.let {
            animateRange(0, it.size)
        }
    }

    fun animateStroke(strokeNumber: Int): Unit {
        strokeLengths?.let {
            animateRange(strokeNumber, strokeNumber + 1 )
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        if (drawPaper) {
            drawGrid(canvas)
        }

        strokePaths ?: return

        val offsets = strokeOffsets!!
        // index of the first stroke that is not yet fully drawn
        val finishedStroke: Int = offsets.indices.takeWhile { i -> i < offsets.size - 1 && drawProgress >= offsets[i+1] }.count()
        // Example: offsets 0, 0.25, 1 and drawProgress 0.5 give finishedStroke 1 and progress
        // 0.25, a fraction of the whole kanji, not of this stroke.
        val progress: Float = drawProgress - offsets[finishedStroke]

        // Cleared because the partial stroke below leaves a dash effect on this shared paint.
        strokePaint.pathEffect = null
        canvas.save()
        canvas.scale(width / 1000f, height / 1000f)

        // Strokes before strokeStart are skipped, so after animateStroke only that stroke appears.
        for (i in strokeStart until finishedStroke) {
            if (showStartStroke) {
                with(startPoints!![i]) {
                    canvas.drawCircle(x, y, startPointPaint.strokeWidth, startPointPaint)
                }
            }
            canvas.drawPath(strokePaths!![i], strokePaint)
        }

        // At a stroke boundary progress is 0 and nothing partial is drawn; when everything is
        // drawn finishedStroke equals the stroke count.
        if (finishedStroke < strokePaths!!.size && progress != 0f) {
            if (showStartStroke) {
                with(startPoints!![finishedStroke]) {
                    canvas.drawCircle(x, y, startPointPaint.strokeWidth, startPointPaint)
                }
            }
            val pathLength = strokeLengths!![finishedStroke]
            // Dash and gap are each as long as the stroke, and the phase leaves only the drawn
            // part visible. Example: length 300, totalLength 400 and progress 0.25 give phase 200,
            // so 100 units show.
            strokePaint.pathEffect = DashPathEffect(floatArrayOf(pathLength, pathLength), pathLength - totalLength * progress)
            canvas.drawPath(strokePaths!![finishedStroke], strokePaint)
        }

        canvas.restore()
    }

    companion object {
        private val gridPaint = object: Paint() {
            init {
                color = Color.LTGRAY
                strokeWidth = 1f
                strokeCap = Paint.Cap.ROUND
                style = Paint.Style.STROKE
                isAntiAlias = true
            }
        }
    }

}
