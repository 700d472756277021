/*
 * Shows a per-day bar chart of review counts in a fragment, and only draws it for premium users.
 * onViewCreated sets up the chart's axes and the premium notice once per view. onResume calls
 * drawChart, which reads the daily counts from App.db, builds day or month labels, and fills and
 * styles the chart. Both methods look up the same BarChart by R.id.graph_log, so drawChart depends
 * on the view already being inflated.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.utils.ColorTemplate

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.min

import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

class ReviewsGraphFragment : Fragment() {

    private fun drawChart() {
        // Without premium nothing is drawn, so the chart keeps whatever data it had, if any.
        if(!App.billingRepository.isPremium()) {
            return
        }
        val labels = ArrayList<String>()
        val entries = ArrayList<BarEntry>()
        val fmtDay = SimpleDateFormat("d", Locale.US)
        val fmtMonth = SimpleDateFormat("MMM", Locale.US)
        val calendar = Calendar.getInstance()
        var i = 0
        // Each row gets the next x position (0, 1, 2, …) in the order the query returns rows, so
        // the spacing follows that order and not the gaps between dates.
        for(entry in App.db.reviewTable().reviewCountDays()) {
            try {
                val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .parse(entry.label)
                calendar.time = parsed
                // The first day of a month is labelled with the month abbreviation; any other day
                // is labelled with its day number, for example "15".
                labels.add(if (calendar.get(Calendar.DAY_OF_MONTH) == 1)
                    fmtMonth.format(parsed.time) else fmtDay.format(parsed.time))
            } catch (ex: ParseException) { }
            // A bar is still added when the label fails to parse, but no label is added, so the
            // labels list can end up shorter than the entries list.
            entries.add(BarEntry(i++.toFloat(), entry.count.toFloat()))
        }
        val dataSet = BarDataSet(entries, getString(R.string.chartReviewsLabel))
        dataSet.setDrawValues(true)
        dataSet.setValueFormatter(toValueFormatter { value ->
            when(value) {
                0.0f -> "0"
                else -> "%d".format(value.toInt())
            }
        })
        dataSet.color = ColorTemplate.JOYFUL_COLORS[0]
        requireView().findViewById<BarChart>(R.id.graph_log).let { chart ->
            chart.data = BarData(dataSet)
            chart.setDoubleTapToZoomEnabled(true)
            // Each x value maps back to the label at the same index, and an index with no label
            // shows as an empty string.
            chart.xAxis.valueFormatter = toValueFormatter { value ->
                try {
                    labels[value.toInt()]
                } catch (ex: IndexOutOfBoundsException) {
                    ""
                }
            }
            // Fourteen days or more show 14 axis labels; fewer days show one label per day.
            chart.xAxis.setLabelCount(min(14, labels.size))
            chart.setPinchZoom(true)
            chart.setDrawValueAboveBar(true)
            // At most 14 bars are visible at once, and the rest are reached by scrolling or
            // zooming.
            chart.setVisibleXRangeMaximum(14f)

            chart.invalidate()

            // Only show if subscribed
            val alpha = if(App.billingRepository.isPremium()) 1.0f else 0.03f
            val anim = AlphaAnimation(alpha, alpha)
            anim.duration = 0
            anim.fillAfter = true
            chart.startAnimation(anim)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reviewsgraph, container, false)

    /**
     * The chart is redrawn every time the fragment resumes, so it picks up reviews added since it
     * was last shown.
     */
    override fun onResume() {
        super.onResume()
        drawChart()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<BarChart>(R.id.graph_log).description.isEnabled = false
        requireView().findViewById<BarChart>(R.id.graph_log).axisLeft.let {
            it.setDrawAxisLine(false)
            it.valueFormatter = toValueFormatter { value ->
                "%d".format(value.toInt())
            }
        }
        requireView().findViewById<BarChart>(R.id.graph_log).axisRight.isEnabled = false
        requireView().findViewById<BarChart>(R.id.graph_log).xAxis.setDrawGridLines(false)
        requireView().findViewById<TextView>(R.id.title)
                .setTypeface(App.typefaceManager.getTypeface("Roboto"))

        requireView().findViewById<TextView>(R.id.onlyPremium)
                .visibility = if(App.billingRepository.isPremium()) View.GONE else View.VISIBLE


        // INVISIBLE keeps the chart's layout space, while the premium notice uses GONE.
        requireView().findViewById<BarChart>(R.id.graph_log)
                .visibility = if(App.billingRepository.isPremium()) View.VISIBLE else View.INVISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
