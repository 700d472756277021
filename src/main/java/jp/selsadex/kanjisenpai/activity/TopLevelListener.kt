/*
 * Wraps a lambda as the fallback AppBarConfiguration calls when up navigation fails.
 */
package jp.selsadex.kanjisenpai.activity

import androidx.navigation.ui.AppBarConfiguration

class TopLevelListener(
    private val isTopLevel: () -> Boolean): AppBarConfiguration.OnNavigateUpListener {

    override fun onNavigateUp(): Boolean = isTopLevel()

}
