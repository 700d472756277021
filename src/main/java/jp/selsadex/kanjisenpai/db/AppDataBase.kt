package jp.selsadex.kanjisenpai.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class AppDataBase: RoomDatabase() {

    abstract fun kanjiDao(): KanjiDao
    abstract fun progressDao(): TermDao
    abstract fun historyDao(): StudyLogDao
    abstract fun listDao(): StudyListDao
    abstract fun statsDao(): TranslationDao
    abstract fun reviewDao(): StudyReviewDao
    abstract fun settingsDao(): StudyLogDao2

    companion object {
        /**
         * One database per process. Opening more than one at a time would mean several connections
         * to the same file.
         */
        private var instance : AppDataBase? = null

        fun closeInstance() {
            instance?.d()
            instance = null
        }

        fun getDatabase(context: Context) : AppDataBase {
            // Checked again inside the lock would be needed to stop two threads that both saw null
            // from each building a database.
            if (instance == null) {
                synchronized(AppDataBase::class) {
                    // Uses the application context so the singleton does not hold on to an
                    // Activity.
                    val builder = Room.databaseBuilder(context.applicationContext, AppDataBase::class.java, "study_db")
                    // The migrations must form an unbroken chain up to the current schema version,
                    // or opening an older file fails.
                    builder.addMigrations(StudyMigrations.getMigration1To2(),
                            StudyMigrations.getMigration2To3(),
                            StudyMigrations.getMigration3To4(),
                            StudyMigrations.getMigration4To5(),
                            StudyMigrations.getMigration5To6(),
                            StudyMigrations.getMigration6To7())
                    builder.c()
                    instance = builder.build()
                }
            }
            return instance!!
        }
    }
}
