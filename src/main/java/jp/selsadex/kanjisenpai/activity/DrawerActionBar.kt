package jp.selsadex.kanjisenpai.activity

import androidx.drawerlayout.widget.DrawerLayout

/*
Code for controlling the main menu (coming out from the side) and the action bar
at the top of the app.
 */

fun MainActivity.showActionBarAndDrawable(shown: Boolean) {
    // Hiding the bar also locks the drawer closed so it cannot be swiped open; showing unlocks it.
    if (shown) {
        supportActionBar!!.show()
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

    } else {
        supportActionBar!!.hide()
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

    }
}
