package jp.selsadex.kanjisenpai.db

data class RescheduleReview internal constructor(
        val _id: Long,
        val termid: Long,
        val phase: Int,
        val learningstep: Int,
        var nextdate: Long,
        val interval: Int,
        val ef: Float) {
    /**
     * Captured at construction, so any later change to nextdate marks the review as rescheduled.
     */
    val originalNextDate: Long = nextdate

    val isRescheduled: Boolean
        get() = originalNextDate != nextdate

}
