/*
 * Fails the whole kanji, not a single stroke, when the drawn stroke count differs from the target.
 * It logs eval minus target, so 5 drawn against 7 gives -2, and it returns false to stop later
 * aspects.
 */
package jp.selsadex.kanjisenpai

import jp.selsadex.kanjisenpai.KanjiCriticize.KanjiAspect

class KanjiAspectStrokeCount : KanjiAspect {
  companion object {
    const val BAD_STROKE_COUNT = "BadStrokeCount"
  }

  override fun evaluate(targetKanji : RawKanji, evalKanji : RawKanji, review : KanjiCriticize.Review) : Boolean {
    if (targetKanji.strokeCount != evalKanji.strokeCount) {
      review.failReasons.add(KanjiCriticize.Review.FailReason(BAD_STROKE_COUNT))
      val strokeCountDifference = evalKanji.strokeCount - targetKanji.strokeCount
      review.comments.add("Stroke count difference: $strokeCountDifference")
      return false
    }
    return true
  }
}
