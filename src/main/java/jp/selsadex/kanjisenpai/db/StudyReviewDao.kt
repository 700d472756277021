package jp.selsadex.kanjisenpai.db

import androidx.paging.DataSource
import java.util.Date
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyReview

interface StudyReviewDao {

    /**
     * Returns the new row id, following Room's convention for inserts.
     */
    fun insertReview(review: StudyReview): Long

    fun getReviewsForTerm(termId: Long): List<StudyReview>

    /**
     * Returns a paged source keyed by Int position.
     */
    fun get(): DataSource.Factory<Int, StudyReview>

    /**
     * Aspects are passed as a list of strings, matching how aspects are filtered in the query.
     */
    fun queryReviews(excludedPhase: Int,
                      until: Long,
                      limit: Int,
                      excludedAspects: String,
                      aspects: List<String>): List<StudyReview>

    fun findIdBy(termId: Long, aspect: String): Long?

    fun updateReview(review: StudyReview): Int

    fun deleteById(id: Long): Int

    fun deleteByPhase(termId: Long, phase: String): Int

    fun countDueBefore(time: Long): Long

    fun countByDay(): List<LabeledCounter>

    fun countLearning(listId: Long): Long

    fun countIgnored(listId: Long): Long

    fun countSeenAspects(termId: Long): Long

    /**
     * Returns rows in the reduced RescheduleReview form, which is what the scheduler reads and
     * writes.
     */
    fun getReviewsBetween(startDate: Date, endDate: Date): Array<RescheduleReview>

    fun updateSchedule(id: Long, nextDate: Long, savedNextDate: Long, timestamp: Long): Int

    fun countDueByPhase(timestamp: Date): List<PhaseCount>

    /**
     * Reviews due at the given time for a single phase, used for rescheduling.
     */
    fun getDueReviews(timestamp: Date, phase: Review.Phase): Array<RescheduleReview>

    fun countMastered(listId: Long): Long

    fun remove(): Int

    /**
     * Counts the reviews of the aspects due before the time, leaving out the phase and the aspects
     * like the pattern.
     */
    fun countDue(excludedPhase: Int, until: Long, excludedAspects: String, aspects: List<String>): Int

    fun deleteOrphans(): Int

    fun countNew() : Int

    fun deleteSwOrphans(): Int
}
