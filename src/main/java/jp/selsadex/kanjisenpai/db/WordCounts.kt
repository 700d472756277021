package jp.selsadex.kanjisenpai.db

/**
 * Word counts of one or more lists: all words, mastered, learning, excluded from study, and
 * introduced.
 */
data class WordCounts(val total: Float, val mastered: Float, val learning: Float, val ignored: Float, val added: Float) {
    /**
     * Adds field by field, so the counts of several lists sum into one.
     */
    operator fun plus(other: WordCounts) = WordCounts(total + other.total, mastered + other.mastered,
        learning + other.learning, ignored + other.ignored, added + other.added)
}
