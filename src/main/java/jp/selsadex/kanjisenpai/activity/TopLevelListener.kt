package jp.selsadex.kanjisenpai.activity

import androidx.navigation.x.b

/**
 * Adapts a plain lambda to the navigation listener interface.
 */
class TopLevelListener(
    private val isTopLevel: () -> Boolean): b.c {

    override fun a(): Boolean = isTopLevel()

}
