/*
 * Shows study progress as counts and percentages of queued, learning and mastered words, plus a
 * donut pie chart of the same split. On resume the fragment hides its root view when the list term
 * total is zero; otherwise it loads a WordCounts for each list being studied, combines them with
 * +, and passes the result to bindStats. bindStats fills the text views and rebuilds the chart
 * data. Slice values stay hidden until a slice is selected, which SliceSelectionListener handles.
 * The view must already be inflated, because bindStats looks up every widget by id.
 */
package jp.selsadex.kanjisenpai.fragment

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.WordCounts

class StudyProgressFragment : Fragment() {

    companion object {
        /**
         * Turns on value labels for the data set of the selected highlight and turns them off for
         * every data set when the selection clears; with a single data set, selecting any slice
         * shows all slice percentages.
         */
        class SliceSelectionListener(private val chart: PieChart)
            : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                val data = chart.data
                val dataSet = data.getDataSetByIndex(h.dataSetIndex)
                dataSet.setDrawValues(true)
            }

            override fun onNothingSelected() {
                val data = chart.data
                for (dataSet in data.dataSets) {
                    dataSet.setDrawValues(false)
                }
            }

        }

        /**
         * Rounds to no decimals and adds a percent sign, so 42.6f gives "43%".
         */
        private fun Float.formatPercent() = String.format("%.0f%%", this)

        @SuppressLint("DefaultLocale")
        fun bindStats(view: View?, resources: Resources, counts: WordCounts) {
            // Throws on a null view; after this line the compiler treats view as non-null.
            view!!

            // Ignored words are subtracted from the total, so every percentage below is relative
            // to the remaining words.
            val (total, mastered, learning, ignored, _) = counts
            val totalWithoutTutorialWords = total - ignored

            // Clamped at zero: with total 100, ignored 10, mastered 50 and learning 30, the queue
            // is 90 - 80 = 10; if mastered plus learning exceeded 90, it would show 0.
            val inQueue = (totalWithoutTutorialWords - (mastered + learning))
                    .run { if (this < 0) 0f else this }

            val chart = view.findViewById<PieChart>(R.id.graph_progress)

            view.findViewById<TextView>(R.id.totalWords).text =
                    totalWithoutTutorialWords.toLong().toString()

            view.findViewById<TextView>(R.id.learningWords).text =
                    learning.toLong().toString()

            // Guards against dividing by zero; 30 learning out of 90 gives 33.33, shown as "33".
            view.findViewById<TextView>(R.id.learningWordsPct).text =
                    (if (totalWithoutTutorialWords != 0f) (learning/totalWithoutTutorialWords)*100f else 0f)
                            .let { String.format("%.0f", it) }

            view.findViewById<TextView>(R.id.masteredWords).text =
                    mastered.toLong().toString()

            view.findViewById<TextView>(R.id.masteredWordsPct).text =
                    (if (totalWithoutTutorialWords != 0f) (mastered/totalWithoutTutorialWords)*100f else 0f)
                            .let { String.format("%.0f", it) }

            view.findViewById<TextView>(R.id.newWords).text = inQueue.toLong().toString()

            view.findViewById<TextView>(R.id.newWordsPct).text =
                    (if (totalWithoutTutorialWords != 0f) (inQueue/totalWithoutTutorialWords)*100f else 0f)
                            .let { String.format("%.0f", it) }

            chart.isDrawHoleEnabled = true
            chart.holeRadius = 58f
            chart.transparentCircleRadius = 61f

            chart.dragDecelerationFrictionCoef = 0.95f

            // The mastered percentage is passed as the format argument of the string resource and
            // uses the same zero guard.
            chart.centerText = view.resources.getString(
                    R.string.progressGraphCenterText,
                    if (totalWithoutTutorialWords != 0f) (mastered / totalWithoutTutorialWords) * 100f else 0f
                )

            chart.rotationAngle = 0f

            // enable rotation of the chart by touch
            chart.isRotationEnabled = true

            // The library converts slice values to percentages of the total before formatting, so
            // PercentFormatter receives values such as 33.3 rather than raw counts.
            chart.setUsePercentValues(true)

            chart.description.isEnabled = false

            chart.setDrawEntryLabels(false)

            chart.setTransparentCircleColor(Color.WHITE)
            chart.setTransparentCircleAlpha(110)

            chart.setDrawCenterText(true)

            val entries = ArrayList<PieEntry>()
            val colors = ArrayList<Int>()

            // Zero-sized categories are skipped, and each entry adds its color in the same step,
            // so colors stays index-aligned with entries.
            if (inQueue != 0f) {
                entries += PieEntry(inQueue, view.context.getString(R.string.inQueueLabel))
                colors += ContextCompat.getColor(view.context, R.color.NotStarted)
            }

            if (learning != 0f) {
                entries += PieEntry(learning, view.context.getString(R.string.learningLabel))
                colors += ContextCompat.getColor(view.context, R.color.Learning)
            }

            if (mastered != 0f) {
                entries += PieEntry(mastered, view.context.getString(R.string.masteredLabel))
                colors += ContextCompat.getColor(view.context, R.color.Mastered)
            }

            PieDataSet(entries, "").apply {
                sliceSpace = 3f
                selectionShift = 5f
                setColors(colors)
                valueFormatter = toValueFormatter(PercentFormatter)
                valueTextSize = 11f
                valueTextColor = Color.BLACK
            }.also { chart.data = PieData(it) }

            chart.legend.apply {
                setDrawInside(true)
                isEnabled = false
            }

            // Values start hidden; SliceSelectionListener reveals them only when a slice is
            // selected.
            chart.data.dataSets.forEach{
                dataSet ->
                dataSet.setDrawValues(false)
            }

            chart.setOnChartValueSelectedListener(SliceSelectionListener(chart))

            // Clears any highlight left from an earlier bind, so no slice appears selected while
            // values are hidden.
            chart.highlightValues(null)

            chart.invalidate()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_studyprogress, container, false)
    }

    override fun onResume() {
        super.onResume()

        // With no terms, the whole view is hidden and the method returns before any per-list stats
        // are loaded.
        val allWords =  App.instance.dataBase.studyListDao().getListTermTotal().toFloat()

        val view = requireView()

        view.visibility = if(allWords == 0f) View.GONE else View.VISIBLE

        // If there are no words, don't go anywhere.
        if(allWords == 0f) return

        // Each list currently being studied contributes its own counts, and reduce adds them into
        // one WordCounts.
        val wc = App.db.studyListTable
            .getListsByStudying(true)
            .asSequence()
            .map(CountsLoader)
            .reduce { acc, i -> acc + i }

        bindStats(view, resources, wc)
    }

    /**
     * Used as the slice value formatter; it receives percentages because the chart uses percent
     * values.
     */
    private object PercentFormatter : (Float) -> String {
        override fun invoke(value: Float) = value.formatPercent()
    }

    /**
     * Loads the review stats of a single study list, and is mapped over the studying lists in
     * onResume.
     */
    private object CountsLoader : (StudyList) -> WordCounts {
        override fun invoke(p1: StudyList) = App.db.reviewTable().getStats(p1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the title gets the Roboto typeface from the app's typeface manager.
        requireView().findViewById<TextView>(R.id.progressTitle).typeface =
            App.typefaceManager.getTypeface("Roboto")
    }
}
