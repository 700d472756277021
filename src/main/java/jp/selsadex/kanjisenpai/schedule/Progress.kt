package jp.selsadex.kanjisenpai.schedule

import jp.selsadex.kanjisenpai.db.DaoProvider

/**
 * Clears every review and "added" mark; returns the number of terms cleared.
 */
fun resetProgress(daoProvider: DaoProvider): Int {
    return daoProvider.reviewTable().resetProgress()
}
