/*
 * Shows one tab per kanji in a string. Each tab holds an animated stroke view plus the meaning, on
 * and kun readings and radicals from the database. The layout is inflated and the TabHost is set
 * up once in init; setKanji then appends tabs. Each tab's view is built by a TabContentFactory
 * when TabHost asks for that tab's content. The tab bar is hidden when there is at most one tab.
 */
package jp.selsadex.kanjisenpai.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TabHost
import android.widget.TextView

import jp.selsadex.kanjisenpai.TargetKanji
import jp.selsadex.kanjisenpai.radicals
import jp.selsadex.kanjisenpai.isKanji
import jp.selsadex.kanjisenpai.showYomi
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

class KanjiInfoView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Used by init and again inside every tab's content factory.
     */
    internal val inflater: LayoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as
            LayoutInflater

    private val tabHost: TabHost
    private val tabContent: ViewGroup

    init {
        // Inflates into this layout; the findViewById calls below depend on it.
        inflater.inflate(R.layout.kanjiinfo, this)

        tabHost = findViewById<TabHost>(R.id.tabHost)
        // A TabHost found through findViewById needs setup() before addTab can be called.
        tabHost.setup()

        tabContent = findViewById<ViewGroup>(android.R.id.tabcontent)
    }


    /**
     * Skips characters that are not kanji and appends tabs after any that already exist. A kanji
     * that appears twice in the string gets two tabs.
     */
    fun setKanji(allKanji: String) {
        // Index of the tab indicator to restyle. It advances only when a tab is really added, so
        // skipped characters do not shift it.
        var colIdx = 0

        for (k in allKanji.toCharArray()) {
            if (k.isKanji) {
                App.db
                        .run {
                            // Characters without a database entry get no tab
                            val kanji = kanjiDao().findKanji(k)
                                    ?: return@run

                            // The character serves as both the tab tag and its label text.
                            tabHost.addTab(tabHost.newTabSpec(k.toString())
                                    .setIndicator(k.toString())
                                    .setContent(object : TabHost.TabContentFactory {
                                        override fun createTabContent(s: String?): View {
                                            // tabHost is passed only for layout params; attach is
                                            // false because TabHost adds the returned view itself.
                                            val v = inflater.inflate(
                                                    R.layout.onekanji_info, tabHost, false)

                                            with(v.findViewById<TargetKanjiView>(R.id.kanjiView)) {
                                                targetKanji = TargetKanji(k, kanji.svgPath, width)
                                                fadeWhenFullyDrawn = false
                                                showStaticKanji = false
                                                showStartStroke = true
                                                drawPaper = true
                                                animateAll()

                                                // Tapping the stroke view resets its animation and
                                                // plays it again from the start.
                                                setOnClickListener { view ->
                                                    (view as TargetKanjiView).run {
                                                        reset()
                                                        animateAll()
                                                    }
                                                }
                                            }

                                            v.findViewById<TextView>(R.id.kanji_definition).text =
                                                    kanji.meaning

                                            v.findViewById<TextView>(R.id.kanji_reading_on).text =
                                                    kanji.onYomi.showYomi()
                                            v.findViewById<TextView>(R.id.kanji_reading_kun).text =
                                                    kanji.kunYomi.showYomi()

                                            v.findViewById<TextView>(R.id.kanji_radicals).text =
                                                    kanji.radicals

                                            return v
                                        }
                                    }))

                            // Restyles the label of the tab just added, which sits at colIdx,
                            // using the app's typeface.
                            tabHost
                                    .tabWidget
                                    .getChildTabViewAt(colIdx)
                                    .findViewById<TextView>(android.R.id.title)
                                    .typeface = App.typefaceManager.getTypeface()
                            colIdx++
                        }
            }
        }

        // For example "日本" with both kanji in the database gives two tabs and a visible bar; one
        // tab or none hides it.
        tabHost.tabWidget.visibility = if (tabHost.tabWidget.tabCount <= 1) View.GONE else View.VISIBLE
    }
}
