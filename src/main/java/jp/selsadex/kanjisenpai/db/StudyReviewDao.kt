package jp.selsadex.kanjisenpai.db

import androidx.paging.DataSource
import java.util.Date
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyReview

interface StudyReviewDao {

    /**
     * Returns the new row id, following Room's convention for inserts.
     */
    fun insertReview(progress: StudyReview): Long

    fun getReviewsForList(listId: Long): List<StudyReview>

    /**
     * Returns a paged source keyed by Int position.
     */
    fun get(): DataSource.Factory<Int, StudyReview>

    /**
     * Phase names are passed as a list of strings, matching how phases are filtered in the query.
     */
    fun queryReviews(limit: Int,
                      listId: Long,
                      offset: Int,
                      query: String,
                      phase: List<String>): List<StudyReview>

    fun findIdBy(listId: Long, text: String): Long?

    fun updateReview(review: StudyReview): Int

    fun deleteById(id: Long): Int

    fun countByPhase(listId: Long, phase: String): Int

    fun countByList(listId: Long): Long

    fun getAllReviewLists(): List<LabeledCounter>

    fun getMinId(listId: Long): Long

    fun getMaxId(listId: Long): Long

    fun getLastId(listId: Long): Long

    /**
     * Returns rows in the reduced RescheduleReview form, which is what the scheduler reads and
     * writes.
     */
    fun getReviewsBetween(startDate: Date, endDate: Date): Array<RescheduleReview>

    fun countInRange(firstId: Long, lastId: Long, timestamp: Long, offset: Long): Int

    fun getLogsSince(timestamp: Date): List<PhaseCount>

    /**
     * Reviews due at the given time for a single phase, used for rescheduling.
     */
    fun getDueReviews(timestamp: Date, phase: Review.Phase): Array<RescheduleReview>

    fun getLatestReviewTime(listId: Long): Long

    fun remove(): Int

    /**
     * Sets a new phase only on the listed ids within the given list and phase; returns the number
     * of rows changed.
     */
    fun updatePhaseForIds(phase: Int, listId: Long, phaseName: String, ids: List<String>): Int

    fun countActive(): Int

    fun countNew() : Int

    fun countAll(): Int
}
