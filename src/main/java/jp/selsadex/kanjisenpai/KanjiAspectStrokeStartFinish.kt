/*
 * Checks that each drawn stroke begins and ends near the target stroke's start and end, pairing
 * strokes by index up to the shorter list and logging both strokes and both distances. The start
 * is tested before the end. The first distance over maxDistance records BadStrokeStart or
 * BadStrokeEnd for that stroke and returns false, so no later stroke is examined.
 */
package jp.selsadex.kanjisenpai

import android.annotation.SuppressLint
import jp.selsadex.kanjisenpai.KanjiCriticize.KanjiAspect

class KanjiAspectStrokeStartFinish(private val maxDistance : Int) : KanjiAspect {
  companion object {
    const val BAD_STROKE_START = "BadStrokeStart"
    const val BAD_STROKE_END = "BadStrokeEnd"
  }

  @SuppressLint("DefaultLocale")
  override fun evaluate(targetKanji : RawKanji, evalKanji : RawKanji, review : KanjiCriticize.Review) : Boolean {
    val targetStrokes = targetKanji.strokes
    val evalStrokes = evalKanji.strokes
    // Compare the start and end points of each stroke to the target and note the distances for criticism
    for (strokeNum in 0 until targetStrokes.size.coerceAtMost(evalStrokes.size)) {
      val targetStroke = targetStrokes[strokeNum]
      val evalStroke = evalStrokes[strokeNum]
      review.comments.add(String.format("Target %d: %s", strokeNum, targetStroke))
      review.comments.add(String.format("Eval %d: %s", strokeNum, evalStroke))
      // Both strokes need at least one point here, or indexing the first and last point throws.
      val distance0 = targetStroke.points[0].distance(evalStroke.points[0])
      review.comments.add(String.format(" %d: Distance 0: %f", strokeNum, distance0))
      if (distance0 > maxDistance) {
        review.failReasons.add(KanjiCriticize.Review.FailReason(strokeNum, BAD_STROKE_START))
        return false
      }
      val distanceN = targetStroke.points[targetStroke.pointCount - 1].distance(evalStroke.points[evalStroke.pointCount - 1])
      review.comments.add(String.format(" %d: Distance N: %f", strokeNum, distanceN))
      if (distanceN > maxDistance) {
        review.failReasons.add(KanjiCriticize.Review.FailReason(strokeNum, BAD_STROKE_END))
        return false
      }
    }
    return true
  }
}
