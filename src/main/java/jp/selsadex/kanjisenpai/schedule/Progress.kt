package jp.selsadex.kanjisenpai.schedule

import jp.selsadex.kanjisenpai.db.DaoProvider

/**
 * Returns whatever count resetProgressFor gives for daoProvider.userId().
 */
fun resetProgress(daoProvider: DaoProvider): Int {
    return daoProvider.database().resetProgressFor(daoProvider.userId())
}
