package jp.selsadex.kanjisenpai.db

/**
 * The time stamped on rows, in seconds since the unix epoch.
 */
object Clock {
    /**
     * Same clock as BaseDao, so every stamped row agrees on time.
     */
    fun now(): Long = BaseDao.currentTimeSeconds()
}
