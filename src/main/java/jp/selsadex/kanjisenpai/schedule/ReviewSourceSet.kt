/*
 * Holds several review arrays, each with its own one-pass iterator, so callers can draw the next
 * review from a chosen source until every source runs dry.
 */
package jp.selsadex.kanjisenpai.schedule

import jp.selsadex.kanjisenpai.db.RescheduleReview

class ReviewSourceSet(val sources: Array<ReviewSource>) {
    class ReviewSource(val data: Array<RescheduleReview>) {
        val iterator: Iterator<RescheduleReview> = data.iterator()
    }

    fun nextReview(which: Int): RescheduleReview? {
        return if (sources[which].iterator.hasNext()) sources[which].iterator.next() else null
    }

    fun hasPending(): Boolean {
        return sources.any { s -> s.iterator.hasNext() }
    }
}
