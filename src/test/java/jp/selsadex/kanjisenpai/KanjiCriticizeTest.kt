/*
 * Checks the handwriting review against a one-stroke target kanji. Each test builds a drawn
 * RawKanji and asks KanjiCriticize for a Review, then asserts its pass and failure flags. The
 * target and the drawing are scaled by the same value of 35.
 */
package jp.selsadex.kanjisenpai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KanjiCriticizeTest {
    // the one stroke of 一 as stroke data gives it, drawn left to right
    private val target = TargetKanji('一', arrayOf("M11,54.25c3.19,0.56,6.04,0.58,9.25,0.56c19.73-0.18,48.5-1.99,72.79-2.08c3.72-0.01,6.38,0.22,8.46,0.53"), 1000)

    // the aspects the handwriting question uses by default
    private fun criticize(vararg points: RawPoint): KanjiCriticize.Review {
        // One stroke made of the given points in argument order, so the order of the arguments is
        // the drawing direction.
        val drawn = RawKanji().apply { strokes.add(RawStroke().apply { points.forEach { addPoint(it) } }) }
        val aspects = arrayOf(KanjiAspectStrokeStartFinish(400), KanjiAspectStrokeLength(500),
            KanjiAspectStrokeAngle(Math.toRadians(45.0)), KanjiAspectStrokeCount())
        return KanjiCriticize(aspects, target.getRawKanji(35f), drawn.optimize(35f)).criticize()
    }

    @Test
    fun strokeAlongTheTargetPassesAndBackwardsIsRejected() {
        assertTrue(criticize(RawPoint(110, 500), RawPoint(500, 490), RawPoint(920, 480)).pass())

        val backwards = criticize(RawPoint(920, 480), RawPoint(500, 490), RawPoint(110, 500))
        assertFalse(backwards.pass())
        assertTrue(backwards.strokeFailed(0))
        // The first recorded reason is the start-finish aspect's, so that aspect is what rejects a
        // stroke traced from the wrong end.
        assertEquals(KanjiAspectStrokeStartFinish.BAD_STROKE_START, backwards.failReasons.first.reason)
    }

    @Test
    fun aMissingStrokeFailsTheWholeKanji() {
        // An empty drawing is checked against the one-stroke target, with the stroke count as the
        // only aspect.
        val drawn = RawKanji()
        val review = KanjiCriticize(arrayOf(KanjiAspectStrokeCount()), target.getRawKanji(35f), drawn).criticize()
        assertTrue(review.fullKanjiFailed())
    }
}
