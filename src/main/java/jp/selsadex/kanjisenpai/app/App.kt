/*
 * Sets up the app's process-wide services when the process starts and publishes them through
 * companion-object properties, so other code reaches them statically. onCreate stores `instance`
 * first, then configures the file logger, Firebase and analytics, writes preference defaults,
 * migrates old preferences and opens the database. It then creates the backup manager, audio
 * player, font manager and billing repository. All of these are `lateinit`, so reading them before
 * onCreate finishes throws. The companion also holds dialog helpers (one-time dialogs tracked in
 * memory or in activity preferences by version code) and readers for string-typed preferences.
 */
package jp.selsadex.kanjisenpai.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.text.Html
import android.text.Spanned

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.multidex.MultiDexApplication
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager

import com.google.android.gms.iid.InstanceID
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.billing.BillingRepository
import jp.selsadex.kanjisenpai.db.AppDataBase
import jp.selsadex.kanjisenpai.db.DaoProvider

class App : MultiDexApplication() {
    lateinit var dataBase: AppDataBase
    lateinit var remoteConfigManager: RemoteConfigManager
    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()
        // Must come first: the logger callback, isAnimationEnabled and initDatabase all reach the
        // context through `instance`.
        instance = this
        val f = FileLogger.instance
        // The callback gathers version, beta flag, instance ID and process name. Because of `!!`,
        // a null result from getCurrentProcessName throws inside log().
        f.init(this, object : FileLogger.LogCallback {
            override fun log() {
                with(FileLogger.instance) {
                    logInfo(TAG, "App created $versionName $versionCode")
                    if (isBetaVersion) {
                        logInfo(TAG, "Application is beta version")
                    }
                    logInfo(TAG, "IID: $instanceId")
                    val procName = getCurrentProcessName()!!
                    logInfo(TAG, "Process name: $procName")
                }
            }
        })
        // The default FirebaseApp is initialized before the analytics instance is requested from
        // it on the following lines.
        FirebaseApp.initializeApp(this)
        remoteConfigManager = RemoteConfigManager()
        remoteConfigManager.fetchConfig()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        f.logInfo(TAG, "Animation enabled: ${isAnimationEnabled()}")

        // With readAgain false, the XML defaults are applied only if they have never been applied.
        // Migration then runs over whatever values are stored.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false)
        migratePreferences()
        initDatabase()
        // notifyBackupDataChanged depends on this field, so it can only be called after onCreate.
        backupManager = BackupManager(instance)
        audio = AudioPlayer()
        typefaceManager =
            FontManager(instance)
        billingRepository = BillingRepository.getInstance(this)
    }

    /**
     * Converts existing int preferences to string preferences.
     */
    private fun migratePreferences() {
        // These keys may still hold ints written by older code, while getPreferenceInt now expects
        // strings.
        val prefKeys = arrayOf(
            "dailyTimeGoal",
            "prefBrushSize",
            "prefHistoryBackupCount"
        )
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        for (key in prefKeys) {
            if (prefs.contains(key)) {
                try {
                    // getInt throws when the key already holds a string. The catch leaves such
                    // keys untouched, so this step is harmless on every launch. A stored int 15
                    // becomes the string "15".
                    val value = prefs.getInt(key, 0)
                    prefs.edit().remove(key).putString(key, value.toString()).apply()
                } catch (e: Exception) {
                    //type already string
                }
            }
        }
    }

    /**
     * Closes the database instance.
     */
    fun clearDatabaseCache() {
        // The `dataBase` and `db` fields keep pointing at the closed instance until initDatabase
        // runs again.
        AppDataBase.closeInstance()
    }

    fun isAnimationEnabled(): Boolean {
        // The animator scale is read from Settings.Global on API 17 and later, and from the
        // deprecated Settings.System key before that.
        val scale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            android.provider.Settings.Global.getFloat(
                instance.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, -1.0f
            )
        } else {
            @Suppress("DEPRECATION")
            android.provider.Settings.System.getFloat(
                instance.contentResolver,
                android.provider.Settings.System.ANIMATOR_DURATION_SCALE, -1.0f
            )
        }
        FileLogger.instance.logInfo(TAG, "Animation duration scale: $scale")
        // The -1 default (setting absent) counts as enabled. Only an exact 0, meaning animations
        // were switched off, returns false.
        return scale != 0f
    }


    /**
     * Rebinds both the instance field and the static DaoProvider, so callers of `db` see whichever
     * database getDatabase returns.
     */
    fun initDatabase() {
        dataBase = AppDataBase.getDatabase(instance)
        db =
            DaoProvider(dataBase)
    }

    companion object {
        private const val TAG = "KanjiSenpaiApp"
        lateinit var instance: App
            private set
        lateinit var db: DaoProvider
            private set
        lateinit var audio: AudioPlayer
            private set
        @SuppressLint("StaticFieldLeak")
        lateinit var typefaceManager: FontManager
            private set
        @SuppressLint("StaticFieldLeak")
        lateinit var billingRepository: BillingRepository
            private set
        /**
         * Maps a setting key to whether it has been shown in this process. False means registered
         * but not yet shown. The map is not persisted and starts empty each process start.
         */
        val shownSettings = HashMap<String, Boolean>()
        private lateinit var backupManager: BackupManager
        /**
         * Returns false for a destroyed activity (checked on API 17+), a finishing one, or an
         * AppCompatActivity that is not resumed. Other Activity types skip the lifecycle check.
         */
        private fun canShowDialog(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed) {
                    return false
                }
            }//Check if activity is destroyed.
            if (activity.isFinishing) {
                return false
            }//Check if activity is finishing.
            if (activity is AppCompatActivity) {
                val state = activity.lifecycle.currentState
                if (!state.isAtLeast(Lifecycle.State.RESUMED)) {
                    return false //Only show while the activity is resumed
                }
            }
            return true
        }

        /**
         * shouldShowOnce records the setting as shown before the dialog is built. It can return
         * false here even for a first call when the in-memory entry is already true.
         */
        private fun showOnceDialog(
            activity: Activity,
            onceSetting: String,
            @StringRes message: Int,
            @StringRes title: Int,
            comparePrevious: Boolean
        ) {
            if (!shouldShowOnce(activity, onceSetting, comparePrevious)) {
                return
            }
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show()
        }

        /**
         * Does nothing at all when canShowDialog rejects the activity, so a call made during
         * teardown is simply dropped.
         */
        fun showDialog(activity: Activity, @StringRes title: Int, @StringRes message: Int) {
            if (!canShowDialog(activity)) {
                return
            }
            val b = AlertDialog.Builder(activity)
            b.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(R.string.close, null)
            b.create().show()
        }

        fun notifyBackupDataChanged() {
            backupManager.dataChanged()
        }

        /**
         * FROM_HTML_MODE_LEGACY on API 24+ gives the same parsing as the deprecated
         * single-argument call used on older versions.
         */
        fun toSpanned(string: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(string)
            }
        }

        @get:SuppressLint("HardwareIds")
        val androidId: String
            get() = Settings.Secure.getString(instance.contentResolver, Settings.Secure.ANDROID_ID)
        val versionFull: String
            get() = instance.getString(R.string.app_version_full, versionName)
        val instanceId: String
            get() {
                val instanceID = InstanceID.getInstance(instance)
                return instanceID.id
            }

        /**
         * Preferences are stored as strings, so the default is turned into a string and parsed
         * back. With "dailyTimeGoal" stored as "15", the result is 15. Non-numeric text throws
         * NumberFormatException.
         */
        fun getPreferenceInt(preference: String, defaultValue: Int): Int {
            return defaultPreferences.getString(preference, defaultValue.toString())!!.toInt()
        }

        /**
         * Scans the running processes for this process's pid. Returns null when the system gives
         * no list or no entry matches.
         */
        fun getCurrentProcessName(): String? {
            val pid = Process.myPid()
            val activityManager = instance.getSystemService(Context.ACTIVITY_SERVICE)
            for (
                processInfo in
                (activityManager as ActivityManager).runningAppProcesses ?: return null
            ) {
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
            return null
        }

        val mainLanguage: String
            get() {
                // A non-empty "keyMainLanguage" preference overrides the system locale.
                val preferredLanguage = defaultPreferences.getString("keyMainLanguage", "")
                //If the user selects a preferred language, return it
                if (preferredLanguage != "") {
                    return preferredLanguage!!
                }
                val configuration = instance.resources.configuration
                val language: String
                language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    configuration.locales[0].language
                } else {
                    @Suppress("DEPRECATION")
                    configuration.locale.language
                }
                val languageCodes = instance.resources.getStringArray(R.array.languages_code)
                // The first code in array order that appears as a substring of the locale language
                // wins. Locale "de" with "de" in the array returns "de". With no match, the result
                // is "en".
                for (LanguageCode in languageCodes) {
                    if (language.contains(LanguageCode)) {
                        return LanguageCode
                    }
                }
                return "en"
            }

        val defaultPreferences: SharedPreferences
            get() = PreferenceManager.getDefaultSharedPreferences(instance)

        /**
         * Multiplies the stored value by 60. The default of 10 yields 600.
         */
        val dailyTimeGoalMinutes: Int
            get() = getPreferenceInt("dailyTimeGoal", 10) * 60

        /**
         * Returns -1 if the package lookup fails. That value is also what shouldShowOnce would
         * store.
         */
        val versionCode: Int
            get() {
                try {
                    val packageInfo = instance.packageManager.getPackageInfo(
                        instance.packageName,
                        0
                    )
                    return packageInfo.versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                return -1
            }
        /**
         * Gives "?" when the package has no version name and "UNKNOWN" when the lookup fails.
         * Neither of these matches the beta pattern.
         */
        val versionName: String
            get() {
                return try {
                    instance.packageManager.getPackageInfo(instance.packageName, 0).versionName
                        ?: "?"
                } catch (e: PackageManager.NameNotFoundException) {
                    FileLogger.instance.logError(TAG, e.message ?: "")
                    e.printStackTrace()
                    "UNKNOWN"
                }
            }
        val isBetaVersion: Boolean
            get() {
                // Case-insensitive and matches anywhere in the name, so "2.1-Beta3" and "3.0rc1"
                // both count as prerelease.
                val versionRegExPrerelease = "(?i).*(beta|rc).*"
                val versionName = versionName
                return versionName.matches(versionRegExPrerelease.toRegex())
            }

        /**
         * Checks if the designated dialog should be shown once or not at all depending on
         * shared preferences. If `comparePrevious` is true, then
         * the dialog will be shown whenever the version code changes, instead of just once.
         * Settings registered with [registerOnceSetting] are tracked in memory instead.
         *
         * @param activity the activity whose preferences track the setting.
         * @param setting a key identifying the dialog.
         * @param comparePrevious whether the function should compare with the version code, so
         * that the function only returns true once per version.
         * @return True if a dialog should be shown.
         *
         */
        fun shouldShowOnce(
            activity: Activity,
            setting: String,
            comparePrevious: Boolean
        ): Boolean {
            // For registered keys only memory is used: false flips to true and returns true once,
            // then later calls return false. Preferences are not touched on this path.
            if (shownSettings.containsKey(setting)) {
                if (shownSettings[setting]!!) {
                    return false
                }
                shownSettings.remove(setting)
                shownSettings[setting] = true
                return true
            }
            // Activity.getPreferences uses a file per activity class, so the same key is tracked
            // separately in each activity.
            val sp = activity.getPreferences(Context.MODE_PRIVATE)
            val previousVersionCode = sp.getInt(setting, 0)
            // Stored 41 with current 42 returns true and stores 42, and the next call returns
            // false. Without comparePrevious, any positive stored code blocks the dialog
            // permanently.
            if (comparePrevious) {
                if (previousVersionCode == versionCode) {
                    return false
                }
            } else {
                if (previousVersionCode > 0) {
                    return false
                }
            }
            //Track in shared preferences (even if the dialog is never shown)
            sp.edit().putInt(setting, versionCode).apply()
            return true
        }

        /**
         * Registering never resets a key already marked true, so a dialog shown in this process
         * stays suppressed.
         */
        fun registerOnceSetting(name: String) {
            if (!shownSettings.containsKey(name)) {
                shownSettings[name] = false
            }
        }

        fun showHelpTip(activity: Activity, @StringRes message: Int) {
            // Every help tip shares the key "help". Once any tip has been shown in an activity,
            // later tips there are not shown.
            showOnceDialog(activity, "help", message, R.string.tip, false)
        }

        /**
         * Builds the dialog without calling canShowDialog and offers only a neutral close button.
         */
        fun showErrorDialog(activity: Activity, errorMsg: String) {
            val b = AlertDialog.Builder(activity)
            b.setTitle(R.string.there_was_an_error)
                .setMessage(errorMsg)
                .setCancelable(true)
                .setNeutralButton(R.string.close, null)
            b.create().show()
        }

        fun showPremiumDialog(activity: Activity, errorMsg: String) {
            val b = AlertDialog.Builder(activity)
            b.setTitle(R.string.premium_feature_title)
                .setMessage(errorMsg)
                .setCancelable(true)
                .setPositiveButton(R.string.download_lists_audio, DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    val navController = Navigation.findNavController(
                        activity,
                        R.id.nav_host_fragment
                    )
                    navController.navigate(R.id.studyListDownloadFragment)
                })
            b.create().show()
        }

        fun showErrorOnUiThread(activity: Activity, errorMsg: String) {
            // runOnUiThread runs at once on the UI thread and posts the call from any other
            // thread, so background code can call this.
            activity.runOnUiThread { showErrorDialog(activity, errorMsg) }
        }
    }
}
