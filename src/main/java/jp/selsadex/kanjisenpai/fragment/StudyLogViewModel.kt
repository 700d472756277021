package jp.selsadex.kanjisenpai.fragment

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.app.App

class StudyLogViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Exposes study logs for the last 365 units as given to observeLogs; the LiveData comes from
     * the database DAO.
     */
    val studyLogs: LiveData<MutableList<StudyLog>> = App.instance.dataBase.studyLogDao().observeLogs(365)
}
