/*
 * Checks the direction of each short stroke of a drawn kanji against the target, segment by
 * segment, and logs angles and segment lengths to the review's comments. Strokes are paired by
 * index up to the shorter stroke list. A segment whose angle is off by more than maxAngleDiff is
 * recorded as BadStrokeInverse if the reversed segment fits, or else as BadStrokeAngle. evaluate
 * always returns true, so it never halts KanjiCriticize and only failReasons carry its verdict.
 */
package jp.selsadex.kanjisenpai

import android.annotation.SuppressLint
import jp.selsadex.kanjisenpai.KanjiCriticize.KanjiAspect

class KanjiAspectStrokeAngle(private val maxAngleDiff : Double) : KanjiAspect {
  companion object {
    const val BAD_STROKE_ANGLE = "BadStrokeAngle"
    const val BAD_STROKE_INVERSE = "BadStrokeInverse"

    /**
     * Forty-five degrees, converted to radians.
     */
    val DEFAULT_MAX_ANGLE_DIFF = Math.toRadians(45.0)
  }

  @SuppressLint("DefaultLocale")
  override fun evaluate(targetKanji : RawKanji, evalKanji : RawKanji, review : KanjiCriticize.Review) : Boolean {
    val targetStrokes = targetKanji.strokes
    val evalStrokes = evalKanji.strokes
    for (strokeNum in 0 until targetStrokes.size.coerceAtMost(evalStrokes.size)) {
      val targetStroke = targetStrokes[strokeNum]
      val evalStroke = evalStrokes[strokeNum]
      val targetPoints = targetStroke.points
      val evalPoints = evalStroke.points
      // Only strokes with at most two target points, a single straight segment, are checked;
      // longer ones are noted and skipped.
      if (targetStroke.pointCount > 2) {
        review.comments.add("Skipping long stroke")
        continue
      }
      for (i in 1 until targetStroke.pointCount) {
        val targetAngle = targetPoints[i - 1].angle(targetPoints[i])
        review.comments.add(String.format("T %d/%d: ∠:%.02f r:%.02f", strokeNum, i, targetAngle, targetPoints[i - 1].distance(targetPoints[i])))
        // When the eval stroke has fewer points than the target, the extra target segments are
        // logged without comparison.
        if (i < evalPoints.size) {
          val evalAngle = evalPoints[i - 1].angle(evalPoints[i])
          review.comments.add(String.format("E %d/%d: ∠:%.02f r:%.02f", strokeNum, i, evalAngle, evalPoints[i - 1].distance(evalPoints[i])))
          val angleDiff = angleDiff(targetAngle, evalAngle)
          review.comments.add(String.format("  Δ∠:%.02f (Max: %.02f)", angleDiff, maxAngleDiff))
          if (angleDiff > maxAngleDiff) {
            // A stroke drawn in the opposite direction matches the reversed segment
            if (angleDiff(targetAngle, evalPoints[i].angle(evalPoints[i - 1])) < maxAngleDiff) {
              review.failReasons.add(KanjiCriticize.Review.FailReason(strokeNum, BAD_STROKE_INVERSE))
            } else {
              review.failReasons.add(KanjiCriticize.Review.FailReason(strokeNum, BAD_STROKE_ANGLE))
            }
          }
        }
      }
    }
    return true
  }
}
