/*
 * Runs the splash sequence while the fragment is resumed. It loads bundled study-list assets into
 * the database when needed, may play a greeting and pause, then opens MainActivity and finishes
 * this activity. onResume launches startApp on the main dispatcher under a Job that a lifecycle
 * observer cancels on pause, so leaving the screen stops the sequence and the next resume starts
 * it over. loadAssets bridges LoadListContentTask's callback into the coroutine with
 * suspendCoroutine. When no list is being studied, LoadCallback marks the default lists as
 * studying.
 */
package jp.selsadex.kanjisenpai.fragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import java.util.Calendar
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.db.StudyListLoader
import jp.selsadex.kanjisenpai.schedule.LoadListContentTask
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class IntroFragment : Fragment() {
    private var handler: Handler? = null

    /**
     * Does nothing when animations are enabled or the activity is finishing. The dialog cannot be
     * cancelled, so the user must choose settings or continue. After returning from settings, the
     * next resume reruns startApp, which either shows this dialog again or goes straight to
     * MainActivity if animations are now on.
     */
    private fun showAnimationsDisabledDialog() {
        if (!App.instance.isAnimationEnabled()) {
            if (!requireActivity().isFinishing()) {
                AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.animations_disabled_title))
                    .setMessage(getString(R.string.animations_disabled))
                    .setCancelable(false)
                    .setPositiveButton(
                        getString(R.string.open_settings),
                        { dialog: DialogInterface?, which: Int ->
                            startActivity(
                                Intent(
                                    Settings.ACTION_SETTINGS
                                )
                            )
                        })
                    .setNegativeButton(
                        getString(R.string.continue_button),
                        { dialog: DialogInterface?, which: Int -> startMainActivity() })
                    .show()
            }
        }
    }

    private suspend fun startApp() {
        // isDbEmpty blocks the main thread until its IO query returns. Because of the
        // short-circuit, needsListUpdate runs only when the database is not empty.
        if (isDbEmpty() || needsListUpdate()) {
            loadAssets()
        }
        App.audio.reset()

        val prefs =
            App.defaultPreferences
        // The pause is on when the preference has never been set.
        if (prefs.getBoolean("keyPauseOnSplash", true)) {
            if (App.audio.isEnabled) {
                val c = Calendar.getInstance()
                // The month is compared with the Calendar.JANUARY constant, which avoids the
                // zero-based MONTH pitfall. On 1 January it plays akemashite; on every other day
                // it plays youkoso.
                if (c.get(Calendar.MONTH) == Calendar.JANUARY && c.get(Calendar.DAY_OF_MONTH) == 1) {
                    App.audio.play(R.raw.akemashite)
                } else {
                    App.audio.play(R.raw.youkoso)
                }
            }
            // The delay is cancellable. A pause during these 3.5 seconds cancels the job, and
            // startMainActivity is not reached on this run.
            delay(3500)
        }
        // Shows the dialog only when animations are off; its continue button then starts
        // MainActivity.
        showAnimationsDisabledDialog()
        if (App.instance.isAnimationEnabled()) startMainActivity()
    }

    /**
     * The returned Job is cancelled on ON_PAUSE, which cancels the coroutine that startApp runs
     * in along with any pending delay; the next resume launches it again.
     */
    private fun createLifecycleJob(lifecycleOwner: LifecycleOwner?): Job {
        val job = Job()
        lifecycleOwner!!.getLifecycle().addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                job.cancel()
            }
        })
        return job
    }

    private fun startMainActivity() {
        // Finishing the host activity removes the splash from the back stack, so Back does not
        // return to it.
        val intent = Intent(getActivity(), MainActivity::class.java)
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Returns true when the list with source jlpt_n5_en.ks is absent from the database or stored
     * with a lower version than the available one.
     */
    private fun needsListUpdate(): Boolean {
        val studyLists = StudyListLoader.getAvailableStudyLists()
        studyLists
            .filter { l -> "jlpt_n5_en.ks" == l.source }
            .forEach { i ->
                val storedList = App.db.studyListTable.getListBySource(i.source)
                // Stored version 2 with available version 3 returns true, and so does an absent
                // stored list.
                if (storedList == null || storedList.version < i.version) {
                    // forEach is inline, so this return leaves needsListUpdate itself at the first
                    // match.
                    return true
                }
            }
        return false
    }

    private fun isDbEmpty(): Boolean {
        return runBlocking(Dispatchers.IO) {
            // If no kanji row exists for the character 'さ', the database is treated as empty.
            App.db.kanjiDao().findKanji('さ') == null
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val lifecycleOwner: LifecycleOwner = this
            // Adding the job to the context makes it the parent of the launched coroutine, so
            // cancelling it on pause cancels startApp. launch returns at once, so this catch sees
            // only failures while launching, not exceptions thrown later inside startApp.
            GlobalScope.launch(Dispatchers.Main + createLifecycleJob(lifecycleOwner)) {
                startApp()
            }
        } catch (e: Exception) {
            FileLogger.instance.logException("IntroActivity", "onResume", e)
        }
    }

    override fun onPause() {
        super.onPause()
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val txtVersion = requireView().findViewById<TextView>(R.id.textVersion)
        val versionName = App.versionFull
        txtVersion.text = versionName
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Bridges the task's completion to the suspended coroutine. onLoadFinished must run exactly
     * once per continuation, since a second resume throws IllegalStateException.
     */
    internal class LoadCallback(
        private val cont: Continuation<Boolean>
    ) : LoadListContentTask.LoadCompleteListener {
        override fun onLoadFinished(sender: LoadListContentTask, success: Boolean) {
            // Defaults are chosen only when no list is studying. A list qualifies if its lang
            // equals App.mainLanguage and its source is one of the two N5 files. For example, if
            // only the es list matches the language, only that list is marked.
            val studyingLists = App.db.studyListTable.getListsByStudying(true)
            if (studyingLists.isEmpty()) {
                val defaultLists = App.db.studyListTable.allLists
                    .asSequence()
                    .filter { i -> LanguageFilter.matchesLanguage(i) }
                    .filter { i -> SourceFilter.matchesDefaultSource(i) }

                defaultLists
                    .forEach { i ->
                        FileLogger.instance
                            .logDebug("IntroActivity", "Studying default list: " + i.description)
                        App.db.studyListTable.setStudying(i, true)
                    }
            }
            // Resumes with the task's success flag whatever its value; loadAssets ignores the
            // result.
            cont.resume(success)
        }

        internal object LanguageFilter {
            fun matchesLanguage(i: StudyList?): Boolean {
                // Throws if the list is null, because of the non-null assertion.
                return App.mainLanguage == i!!.lang
            }
        }

        internal object SourceFilter {
            fun matchesDefaultSource(it: StudyList?): Boolean {
                return (it!!.source == "jlpt_n5_en.ks" ||
                        it.source == "jlpt_n5_es.ks")
            }
        }
    }

    private suspend fun loadAssets() {
        // suspendCoroutine is not cancellable, so a pause during loading leaves the coroutine
        // suspended until the task calls back.
        suspendCoroutine { cont: Continuation<Boolean> ->
            val task = LoadListContentTask(
                requireActivity()
            )
            task.callback = LoadCallback(cont)
            // Only the kana and jlpt_n5_en archives are loaded here, even though the default-list
            // filter also accepts jlpt_n5_es.ks.
            task.execute(
                task.createRawZipSource(R.raw.kana, "kana.ks"),
                task.createRawZipSource(R.raw.jlpt_n5_en, "jlpt_n5_en.ks")
            )
        }
    }
}
