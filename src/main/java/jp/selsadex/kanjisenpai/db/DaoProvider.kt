/*
 * Hands out the app's data-access objects. The word DAO comes from the wrapped AppDataBase, while
 * every other DAO or repository is a single companion instance created without any database
 * argument, so all DaoProvider instances share them. getWritableDatabase reaches the same database
 * through its open helper.
 */
package jp.selsadex.kanjisenpai.db

import androidx.sqlite.db.SupportSQLiteDatabase

class DaoProvider(private val appDataBase: AppDataBase) {

    /**
     * These instances are created once for the class and are the same objects whatever AppDataBase
     * a provider wraps.
     */
    companion object {

        private val termRepositoryInstance: TermRepository = TermRepository()
        private val studyLogRepositoryInstance: StudyLogRepository = StudyLogRepository()
        private val reviewRepositoryInstance = ReviewRepository()
        private val studyListTableInstance: StudyListTable = StudyListTable()
        private val kanjiRepositoryInstance = KanjiRepository()
        private val sentenceDaoInstance: SentenceDao = SentenceDao()
        private val translationRepositoryInstance = TranslationRepository()
    }




    /**
     * Only this accessor and getWritableDatabase depend on the constructor's database.
     */
    fun getWordDao(): WordDao = appDataBase.termDao
    fun sentenceDao(): SentenceDao = sentenceDaoInstance
    val studyListTable: StudyListTable get() = studyListTableInstance
    fun getStudyLogRepository(): StudyLogRepository = studyLogRepositoryInstance
    fun reviewTable(): ReviewRepository = reviewRepositoryInstance
    val termRepository : TermRepository get() = termRepositoryInstance
    val translationRepository : TranslationRepository get() = translationRepositoryInstance
    fun kanjiDao(): KanjiRepository = kanjiRepositoryInstance

    fun getWritableDatabase(): SupportSQLiteDatabase {
        return appDataBase.openHelper.writableDatabase
    }
}
