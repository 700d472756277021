package jp.selsadex.kanjisenpai.db

data class RescheduleReview internal constructor(
        val id: Long,
        val termId: Long,
        val phase: Int,
        val learningStep: Int,
        var nextDate: Long,
        val interval: Int,
        val ef: Float) {
    /**
     * Captured at construction, so any later change to nextDate marks the review as rescheduled.
     */
    val originalNextDate: Long = nextDate

    val isRescheduled: Boolean
        get() = originalNextDate != nextDate

}
