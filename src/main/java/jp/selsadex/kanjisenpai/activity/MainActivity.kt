/*
 * Hosts the main screen. onCreate uploads logs, starts messaging, moves old preferences into the
 * activity's own file and starts billing connections. It then wires the toolbar, drawer and
 * navigation view to one NavController, and options items and the up button are routed there too.
 * Other code can call showStudyListUpdateDialog to stop the user with a non-cancelable prompt
 * until the study lists are downloaded again.
 */
package jp.selsadex.kanjisenpai.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.navigation.NavigationView
import jp.selsadex.kanjisenpai.android.MessagingService
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.DriveManager
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.FirebaseManager

class MainActivity : BaseActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    lateinit var drawerLayout: DrawerLayout

    lateinit var navController: NavController

    lateinit var firebaseManager: FirebaseManager

    var driveManager: DriveManager? = null

    companion object {
        /**
         * clear runs first, so keys absent from the source also vanish from the target. Values of
         * types not matched below are skipped, and apply writes asynchronously.
         */
        fun copyPreferences(fromPreferences: SharedPreferences, toPreferences: SharedPreferences) {
            val editor = toPreferences.edit()
            editor.clear()

            fromPreferences.all.forEach { (key, value) ->
                when (value) {
                    is String -> editor.putString(key, value)
                    is Set<*> -> editor.putStringSet(key, value as Set<String>)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                }
            }

            editor.apply()
        }
    }

    private fun migratePreferences() {
        // Strips the package prefix, so jp.selsadex.kanjisenpai.activity.MainActivity becomes
        // MainActivity, the name of the old file read below.
        val preferencesFile = localClassName.replace("jp.selsadex.kanjisenpai.activity.", "")
        val oldPreferences = getSharedPreferences(preferencesFile, Context.MODE_PRIVATE)

        // Check if there are any items in the old preferences
        val oldMap = oldPreferences.all
        // Only runs while the old file still has entries. Because the old file is cleared
        // afterwards, later launches skip the copy.
        if (oldMap.isNotEmpty()) {
            val currentPreferences = getPreferences(Context.MODE_PRIVATE)

            copyPreferences(oldPreferences, currentPreferences)

            // Clean up any remaining preferences
            oldPreferences.edit().clear().apply()
        }
    }

    /**
     * Returns true only when a dialog was shown because the study list table needs migration. The
     * dialog's single button opens the study list download screen.
     */
    fun showStudyListUpdateDialog(): Boolean {
        return if (App.db.studyListTable.needsMigration()) {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.title_studylist_needs_update)
                .setMessage(App.toSpanned(getString(R.string.text_studylist_needs_update)))
                .setCancelable(false)
                .setNeutralButton(R.string.download_lists_audio) { _, _ -> showStudyListDownload() }
                .create()
                .show()
            true
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        FileLogger.instance.compressAndUploadLogs(this)

        // Initialize the MessagingService
        MessagingService.initialize()

        // Copy data over from the old preferences file, if there is any
        migratePreferences()

        App.billingRepository.startConnections()

        drawerLayout = findViewById(R.id.drawer_layout)

        val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
        setSupportActionBar(toolbar)

        val navView = findViewById<NavigationView>(R.id.nav_view)
        navView.itemIconTintList = null

        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // The fallback returns false, so when the NavController cannot navigate up, nothing else
        // claims the event.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener(TopLevelListener { false })
            .build()
        // Top-level status comes from the graph's start destination, so only that screen shows the
        // drawer icon instead of an up arrow.
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)
        NavigationUI.setupWithNavController(findViewById<NavigationView>(R.id.nav_view), navController)

        firebaseManager = FirebaseManager(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu items whose ids match a destination navigate there; the rest fall through to the
        // default handling.
        return NavigationUI.onNavDestinationSelected(item, navController)
                || super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        return Navigation.findNavController(this, R.id.nav_host_fragment).navigateUp() || super.onSupportNavigateUp()
    }

}
