/*
 * Backs up and restores the app's default shared preferences file under the helper key "prefs".
 */
package jp.selsadex.kanjisenpai.android

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

class KanjiSenpaiBackupAgent : BackupAgentHelper() {

    override fun onCreate() {
        val helper = SharedPreferencesBackupHelper(this, packageName + "_preferences")
        addHelper("prefs", helper)
    }
}
