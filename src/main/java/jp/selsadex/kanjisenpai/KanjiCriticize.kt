/*
 * Runs a fixed list of aspects in order over a target and a drawn kanji, and all of them write
 * into one Review. An aspect returning false stops the run and skips the rest. Aspects that return
 * true can still have added fail reasons, so pass() gives the verdict rather than the early stop.
 */
package jp.selsadex.kanjisenpai

import java.util.LinkedList

data class KanjiCriticize(private val aspects : Array<KanjiAspect>, var targetKanji : RawKanji?, var evalKanji : RawKanji?) {
  companion object {
    const val MAX_POINTS = 100
    const val NOT_PASS_POINTS = 0
  }

  interface KanjiAspect {
    fun evaluate(targetKanji : RawKanji, evalKanji : RawKanji, review : Review) : Boolean
  }

  class Review {
    data class FailReason(val strokeNumber : Int, val reason : String) {
      /**
       * Stroke number -1 marks a failure of the whole kanji, which fullKanjiFailed looks up.
       */
      constructor(reason : String) : this(-1, reason)

      val isStrokeFail : Boolean
        get() = strokeNumber != -1
    }

    val failReasons = LinkedList<FailReason>()
    val comments = LinkedList<String>()

    fun fullKanjiFailed() : Boolean {
      return strokeFailed(-1)
    }

    fun pass() : Boolean {
      return failReasons.size == 0
    }

    fun strokeFailed(strokeNumber : Int) : Boolean {
      for (failReason in failReasons) {
        if (failReason.strokeNumber == strokeNumber) {
          return true
        }
      }
      return false
    }
  }

  fun criticize() : Review {
    val review = Review()
    review.comments.add("Target: $targetKanji")
    review.comments.add("Eval  : $evalKanji")
    for (kanjiAspect in aspects) {
      // Both kanji must be set before calling, or the non-null assertion throws.
      if (!kanjiAspect.evaluate(targetKanji!!, evalKanji!!, review)) {
        review.comments.add("criticize FAIL: $kanjiAspect")
        return review
      }
    }
    review.comments.add("criticize PASS")
    return review
  }
}
