/*
 * Starts one LoadListContentTask that fetches a zip source for each given study list, built from a
 * remote-config base plus the list's source.
 */
package jp.selsadex.kanjisenpai.schedule

import android.app.Activity

import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.app.App

object ListDownloader {
fun downloadLists(activity : Activity, listener: LoadListContentTask.LoadCompleteListener?, vararg studyLists: StudyList) {
    val task = LoadListContentTask(activity)
    // With a null listener, the task's callback is left as it was.
    if (listener != null) {
        task.callback = listener
    }

    val listsUrlBase = App.instance.remoteConfigManager.getString("lists_url_base")
    val urls = Array(studyLists.size) { task.createUrlZipSource(listsUrlBase + studyLists[it].source) }
    task.execute(*urls)
}
}
