package jp.selsadex.kanjisenpai.db

/**
 * Pairs a phase value with the number of reviews in it.
 */
data class PhaseCount(
        /**
         * The review phase, associated with a count of reviews
         */
        val phase: Int,
        /**
         * The count of reviews in the corresponding [phase]
         */
        val count: Int
)
