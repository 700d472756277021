package jp.selsadex.kanjisenpai.db

import androidx.sqlite.db.SupportSQLiteDatabase

class DaoProvider(private val appDataBase: AppDataBase) {

    companion object {

        /**
         * These instances live in the companion object, so every DaoProvider shares them whichever
         * database it is given.
         */
        private val termRepositoryInstance: TermRepository = TermRepository()
        private val studyLogRepositoryInstance: StudyLogRepository = StudyLogRepository()
        private val appDatabaseInstance: AppDatabase = AppDatabase()
        private val studyListTableInstance: StudyListTable = StudyListTable()
        private val wordDaoInstance: WordDao = WordDao()
        private val sentenceDaoInstance: SentenceDao = SentenceDao()
        private val translationRepositoryInstance = TranslationRepository()
    }




    fun getWordDao(): WordDao = wordDaoInstance
    fun getSentenceDao(): SentenceDao = sentenceDaoInstance
    fun getStudyListTable(): StudyListTable = studyListTableInstance
    fun getStudyLogRepository(): StudyLogRepository = studyLogRepositoryInstance
    fun getAppDatabase(): AppDatabase = appDatabaseInstance
    fun getTermRepository() : TermRepository = termRepositoryInstance
    fun getTranslationRepository() : TranslationRepository = translationRepositoryInstance

    /**
     * Only this method uses the database passed to the constructor; it returns the open helper's
     * writable database, which may open or upgrade the file on first call.
     */
    fun getWritableDatabase(): SupportSQLiteDatabase {
        val supportSQLiteOpenHelper = appDataBase.openHelper
        return supportSQLiteOpenHelper.writableDatabase
    }
}
