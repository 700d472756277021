package jp.selsadex.kanjisenpai

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * Let TabHost and its tab specs run their own code, as on a device: Robolectric's own shadows keep
 * the tabs in lists of their own (no tab views) and look the tab widget up in the activity only.
 * KanjiInfoView's tabs need the real ones. Registered in robolectric.properties.
 */
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup()

@Implements(TabHost.TabSpec::class)
class RealTabSpec
