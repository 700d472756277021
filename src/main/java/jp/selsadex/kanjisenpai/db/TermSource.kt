package jp.selsadex.kanjisenpai.db

import jp.selsadex.kanjisenpai.Term

/**
 * Hands out the new terms of a study session.
 */
interface TermSource {
    /**
     * Null when no term is left.
     */
    fun nextTerm(): Term?

    fun release()
}
