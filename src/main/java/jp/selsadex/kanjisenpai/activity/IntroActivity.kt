/*
 * Shows the intro layout, relying on BaseActivity for logging, analytics, ads and audio.
 */
package jp.selsadex.kanjisenpai.activity

import android.os.Bundle
import jp.selsadex.kanjisenpai.android.R

class IntroActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
    }

}
