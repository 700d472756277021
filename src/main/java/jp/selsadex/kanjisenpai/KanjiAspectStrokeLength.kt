/*
 * Compares stroke lengths pairwise by index up to the shorter stroke list and logs each absolute
 * difference. The first stroke whose difference exceeds maxDistance is recorded as BadStrokeLength
 * and ends evaluation with false; for example, lengths 40 and 55 with maxDistance 10 give 15 and
 * fail.
 */
package jp.selsadex.kanjisenpai

import android.annotation.SuppressLint
import jp.selsadex.kanjisenpai.KanjiCriticize.KanjiAspect

class KanjiAspectStrokeLength(private val maxDistance : Int) : KanjiAspect {
  companion object {
    const val BAD_STROKE_LENGTH = "BadStrokeLength"
  }

  @SuppressLint("DefaultLocale")
  override fun evaluate(targetKanji : RawKanji, evalKanji : RawKanji, review : KanjiCriticize.Review) : Boolean {
    val targetStrokes = targetKanji.strokes
    val evalStrokes = evalKanji.strokes
    // Compare each stroke's length to the target and note the difference for criticism
    for (strokeNum in 0 until targetStrokes.size.coerceAtMost(evalStrokes.size)) {
      val lengthDiff = Math.abs(targetStrokes[strokeNum].length - evalStrokes[strokeNum].length)
      review.comments.add(String.format(" %d: LengthDiff: %d", strokeNum, lengthDiff))
      if (lengthDiff > maxDistance) {
        review.failReasons.add(KanjiCriticize.Review.FailReason(strokeNum, BAD_STROKE_LENGTH))
        return false
      }
    }
    return true
  }
}
