/*
 * Makes a View measure as a square, using the side chosen by squareSize after the superclass has
 * measured; every subclass inherits this.
 */
package jp.selsadex.kanjisenpai.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class SquareView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // For example 300×500 gives 300, 0×500 gives 500, and 0×0 gives 400.
        val size = squareSize(this.measuredWidth, this.measuredHeight)

        setMeasuredDimension(size, size)
    }

    companion object {
        // Smaller non-zero side, or 400 when both sides are zero
        fun squareSize(_width: Int, _height: Int): Int {
            var width = _width
            var height = _height

            if (width == 0) {
                width = height
            }

            if (height == 0) {
                height = width
            }

            if (width > height) {
                width = height
            }

            if (width == 0) {
                width = 400
            }

            return width
        }
    }
}
