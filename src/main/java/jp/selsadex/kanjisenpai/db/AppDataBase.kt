/*
 * Room database exposing the app's DAOs, opened lazily as one shared instance named "study_db"
 * that can be closed and later rebuilt.
 */
package jp.selsadex.kanjisenpai.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class AppDataBase: RoomDatabase() {

    abstract fun kanjiDao(): KanjiDao
    abstract val sentenceRecordDao: TermDao
    abstract fun historyDao(): StudyLogDao
    abstract fun studyListDao(): StudyListDao
    abstract val translationDao: TranslationDao
    abstract fun studyReviewDao(): StudyReviewDao
    abstract fun studyLogDao(): StudyLogDao
    abstract val termDao: WordDao

    companion object {
        /**
         * Volatile so that a database built on one thread is seen by other threads reading
         * instance outside the lock.
         */
        @Volatile
        private var instance : AppDataBase? = null

        fun closeInstance() {
            instance?.close()
            // Cleared after closing so the next getDatabase call builds a fresh database.
            instance = null
        }

        fun getDatabase(context: Context) : AppDataBase {
            // Checked again inside the lock, so two threads that both saw null build one database.
            if (instance == null) {
                synchronized(AppDataBase::class) {
                    val builder = Room.databaseBuilder(context.applicationContext, AppDataBase::class.java, "study_db")
                    // Each migration upgrades the schema by one step, from version 1 up to 7, and
                    // Room applies them in sequence when it opens an older file.
                    builder.addMigrations(getMigration1To2(),
                            getMigration2To3(),
                            getMigration3To4(),
                            getMigration4To5(),
                            getMigration5To6(),
                            getMigration6To7())
                    // Without this, Room throws on queries run on the main thread.
                    builder.allowMainThreadQueries()
                    if (instance == null) instance = builder.build()
                }
            }
            return instance!!
        }
    }
}
