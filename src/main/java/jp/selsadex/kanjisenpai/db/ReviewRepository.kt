package jp.selsadex.kanjisenpai.db

import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.schedule.ReviewSourceSet
import java.util.Date

/**
 * The reviews of the terms' aspects (table review), and the counts built from them.
 */
class ReviewRepository : BaseDao() {
    private val dao get() = App.instance.dataBase.studyReviewDao()

    fun database() = getWritableDatabase()

    fun hasReview(term: Term, aspect: String) = dao.findIdBy(term.id, aspect) != null

    /**
     * Inserts a new review or replaces the stored one with the same id.
     */
    fun saveReview(review: StudyReview) {
        review.timestamp = now()
        // The returned row id becomes the review's id, so later saves replace this row.
        review.id = dao.insertReview(review)
    }

    /**
     * The reviews due now, or within the look ahead in seconds; all of them when the cache is off
     * (studying ahead). Listening reviews (aspects ending in "A") only when studyAll is on.
     */
    fun loadReviews(cacheEnabled: Boolean, studyAll: Boolean, lookAhead: Int, aspects: List<String>): Collection<StudyReview> {
        // lookAhead is in seconds, Review.now.time in milliseconds: lookAhead 600 reaches 600,000
        // ms ahead. Long.MAX_VALUE lets every review through.
        val until = if (cacheEnabled) Review.now.time + lookAhead * 1000L else Long.MAX_VALUE
        // At most QUEUE_SIZE reviews; each has its term loaded before being returned.
        return dao.queryReviews(Review.Phase.SKIP.ordinal, until, QUEUE_SIZE, excluded(studyAll), aspects)
            .onEach { it.loadTerm() }
    }

    /**
     * The number of aspects of the term already seen.
     */
    fun countReviews(term: Term) = dao.countSeenAspects(term.id)

    fun countDue(date: Date, studyAll: Boolean, aspects: List<String>) =
        dao.countDue(Review.Phase.SKIP.ordinal, date.time, excluded(studyAll), aspects)

    fun getReviewCount() = dao.countDueBefore(Review.now.time)

    fun reviewCountDays() = dao.countByDay()

    /**
     * Words of the list: all, mastered, learning, excluded from study and already introduced.
     */
    fun getStats(list: StudyList) = WordCounts(list.itemCount.toFloat(),
        dao.countMastered(list.id).toFloat(), dao.countLearning(list.id).toFloat(),
        dao.countIgnored(list.id).toFloat(), App.db.studyListTable.getTermCount(list).toFloat())

    /**
     * A term counts as excluded when any one of its reviews is in SKIP.
     */
    fun isExcluded(term: Term) = dao.getReviewsForTerm(term.id).any { it.phase == Review.Phase.SKIP }

    /**
     * Drops the term's SKIP reviews, so it is studied again.
     */
    fun include(term: Term) = dao.deleteByPhase(term.id, Review.Phase.SKIP.ordinal.toString())

    /**
     * Marks the term's stored reviews of the aspect, or of every aspect when null, as not studied.
     */
    fun exclude(term: Term, aspect: String?) {
        // A null aspect matches every aspect; only stored reviews change, none are created.
        for (review in dao.getReviewsForTerm(term.id).filter { aspect == null || it.aspect == aspect }) {
            review.doNotStudy()
            saveReview(review)
        }
    }

    /**
     * Writes the new dates of the rescheduled reviews, keeping each old date in savedNextDate.
     */
    fun updateReviews(sources: Array<ReviewSourceSet.ReviewSource>) {
        runInTransaction {
            // Reviews of all sources are flattened; only those marked rescheduled are written.
            for (review in sources.flatMap { it.data.asIterable() }.filter { it.isRescheduled }) {
                dao.updateSchedule(review.id, review.nextDate, review.originalNextDate, now())
            }
            true
        }
    }

    /**
     * Deletes the reviews of terms in no list, then those of terms in no studied list, and the
     * sentence reviews of terms without a sentence; returns how many.
     */
    fun removeStaleReviews() = dao.deleteOrphans() + database().delete("review", "termid NOT IN " +
        "(SELECT l.termid FROM list l, listinfo li WHERE li._id = l.listid AND li.studying = ?)", arrayOf(1)) +
        dao.deleteSwOrphans()

    /**
     * Deletes every review and clears every "added" mark; returns the number of terms cleared.
     */
    fun resetProgress(): Int {
        // Reviews go first, then the added marks; only the second step's count is returned.
        dao.remove()
        return App.db.studyListTable.clearAllAdded()
    }

    /**
     * As a LIKE pattern, "%A" matches every aspect ending in A. With studyAll on, the empty
     * pattern matches only an empty aspect.
     */
    private fun excluded(studyAll: Boolean) = if (studyAll) "" else "%A"

    companion object {
        private const val QUEUE_SIZE = 100
    }
}

/**
 * Reads the review's term, with its meanings.
 */
fun StudyReview.loadTerm() = apply { term = App.db.termRepository.getTermById(termid) }
