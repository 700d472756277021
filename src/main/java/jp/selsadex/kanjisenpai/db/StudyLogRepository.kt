/*
 * Reads and saves study logs through the shared database's StudyLogDao, returning a new, unsaved
 * log when none is stored for the timestamp.
 */
package jp.selsadex.kanjisenpai.db

import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.app.App

class StudyLogRepository {
    companion object {
        /**
         * Today's study log from the dao, or an empty one when nothing was studied today.
         */
        fun getTotalsFor(dao: StudyLogDao) = dao.findByKey(StudyLog.nowTimestamp) ?: StudyLog()
    }

    fun getStudyLog(timestamp: String = StudyLog.nowTimestamp
                    ): StudyLog {
        return App.instance.dataBase.studyLogDao().findByKey(timestamp) ?:
            StudyLog(timestamp)
    }

    fun saveStudyLog(studyLog: StudyLog) {
        studyLog.timestamp = BaseDao.currentTimeSeconds()
        val id = App.instance.dataBase.studyLogDao().insert(studyLog)
        // An insert that returns -1 is taken to mean no row was added, so the existing row is
        // updated instead; otherwise the new id is kept on the object.
        if (id != -1L) {
            studyLog.id = id
        } else {
            App.instance.dataBase.studyLogDao().update(studyLog)
        }
    }
}
