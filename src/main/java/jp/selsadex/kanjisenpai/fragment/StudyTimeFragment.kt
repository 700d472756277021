/*
 * Draws a scrollable bar chart of daily study time from the logs supplied by StudyLogViewModel.
 * onViewCreated sets the fixed styling and a daily-goal line once, while drawChart rebuilds the
 * data each time the LiveData emits. drawChart adds zero-height bars for days with no log and pads
 * up to today, keeping bar index and label index in step. The x-axis formatter reads labels by
 * that index, and the chart opens scrolled to the newest bar.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.utils.ColorTemplate
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.schedule.addDays
import jp.selsadex.kanjisenpai.schedule.setHourMinuteSecond

class StudyTimeFragment : Fragment() {

    private val viewModel: StudyLogViewModel by viewModels()

    /**
     * Builds parallel lists: entries[i] is the bar at x = i and labels[i] is its axis text; every
     * branch that adds one also adds the other, which the x-axis formatter depends on.
     */
    private fun drawChart(studyLog: List<StudyLog>) {

        val labels = mutableListOf<String>()

        val entries = ArrayList<BarEntry>()

        val studyLogDateFormat = StudyLog.timestampDateFormat
        val locale = Locale.US // Axis labels always use US formatting
        val dateFormat = SimpleDateFormat("d", locale)
        val monthFormat = SimpleDateFormat("MMM", locale)

        val prevCal = Calendar.getInstance()

        // Cursor for the next expected day; it stays null until the first parseable date, so no
        // zero bars come before the earliest log.
        var prevCalClone: Calendar? = null
        var index = 0

        // Gap filling relies on dates increasing along this order; a date that is not after the
        // cursor adds no zero bars, and its bar is simply appended.
        for (log in studyLog.reversed()) {

            val date: Date? = try {
                studyLogDateFormat.parse(log.date)
            } catch (e: ParseException) {
                null
            }

            // An unparseable date still gets a bar, labelled with the raw string, but does not
            // move the cursor.
            if (date == null) {
                labels.add(log.date)
            } else {

                prevCal.time = date

                if (prevCalClone == null) {
                    prevCalClone = prevCal.clone() as Calendar
                }

                // Add data corresponding days without entries with 0 study time.

                while (prevCalClone!!.before(prevCal)) {

                    // A day that falls on the 1st is labelled with the month abbreviation instead
                    // of the day number, which marks month boundaries on the axis.
                    labels.add(
                        if (prevCalClone.get(Calendar.DAY_OF_MONTH) != 1)
                            dateFormat.format(prevCalClone.time) else monthFormat.format(prevCalClone.time)
                    )
                    entries.add(BarEntry(index.toFloat(), 0.0f))
                    prevCalClone.add(Calendar.DAY_OF_MONTH, 1)
                    ++index
                }

                // With logs on the 3rd and the 6th at the same clock time, the cursor moves to the
                // 4th here, and the next log then adds zero bars for the 4th and 5th before its
                // own bar.
                prevCalClone.time = prevCal.time
                prevCalClone.add(Calendar.DAY_OF_MONTH, 1)

                labels.add(
                    if (prevCal.get(Calendar.DAY_OF_MONTH) != 1)
                        dateFormat.format(date) else monthFormat.format(date)
                )
            }
            // Bar height is the log's duration divided by 60, the same division applied to the
            // daily-goal line in onViewCreated.
            entries.add(BarEntry(index.toFloat(), (log.duration / 60).toFloat()))
            index++
        }

        // Fill in between the last entry and the current day (typically 0)

        val today = Calendar.getInstance()
        today.time = setHourMinuteSecond(addDays(Date(), 1), 0) // the start of tomorrow

        // When no date has parsed, prevCal still holds the current time, so padding yields a
        // single zero bar for today.
        if (prevCalClone == null) {
            prevCalClone = prevCal.clone() as Calendar
        }

        // The cursor carries the time of day of the last log; every day up to the end of today
        // gets a bar, whatever the clock time.
        while (prevCalClone.before(today)) {

            val isFirst = prevCalClone.get(Calendar.DAY_OF_MONTH) == 1

            labels.add(
                if (isFirst)
                    monthFormat.format(prevCalClone.time)
                else
                    dateFormat.format(prevCalClone.time)
            )

            entries.add(BarEntry(index.toFloat(), 0.0f))
            prevCalClone.add(Calendar.DAY_OF_MONTH, 1)

            ++index
        }

        val chartStudyTime = requireView().findViewById<BarChart>(R.id.graph_studytime)

        val dataSet = BarDataSet(entries, getString(R.string.chartStudyTimeDataSetLabel))
        dataSet.setDrawValues(true)

        dataSet.setColor(ColorTemplate.JOYFUL_COLORS[4])

        // A zero value is shown as a plain "0", anything else as minutes
        dataSet.setValueFormatter(ZeroOrMinuteFormatter.toValueFormatter())

        val barData = BarData(dataSet)

        chartStudyTime.data = barData

        // ToValueFormatter is an extension

        chartStudyTime.xAxis.valueFormatter = { value: Float ->
            val intVal = value.toInt()
            if (intVal in 0..labels.lastIndex) labels[intVal] else ""
        } .toValueFormatter()

        // The label count is capped at fourteen to match the visible range set below, or at the
        // number of days when there are fewer.
        chartStudyTime.xAxis.setLabelCount(minOf(14, labels.size))

        chartStudyTime.setDoubleTapToZoomEnabled(false)

        chartStudyTime.setVisibleXRangeMaximum(14.0f)
        // Scrolling to the entry count brings the latest bars, ending with today, into view.
        chartStudyTime.moveViewToX(entries.size.toFloat())

        chartStudyTime.setPinchZoom(false)

        chartStudyTime.invalidate()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The observer is tied to the view lifecycle, and LiveData only delivers while that
        // lifecycle is started, so requireView in drawChart runs after the layout below is
        // inflated.
        viewModel.studyLogs.observe(viewLifecycleOwner) { studyLog ->
            if (studyLog != null) {
                drawChart(studyLog)
            }
        }

        return inflater.inflate(R.layout.fragment_studytime, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val chartStudyTime = view.findViewById<BarChart>(R.id.graph_studytime)

        val description = chartStudyTime.description
        description.isEnabled = false

        chartStudyTime.axisLeft.setDrawAxisLine(false)

        val axisLeft = chartStudyTime.axisLeft
        axisLeft.valueFormatter = MinuteLabelFormatter.toValueFormatter()

        val axisRight = chartStudyTime.axisRight
        axisRight.isEnabled = false

        chartStudyTime.xAxis.setDrawGridLines(false)

        val dailyGoal = LimitLine((App.dailyTimeGoalMinutes / 60).toFloat())
        dailyGoal.lineWidth = resources.getDimension(R.dimen.dailyGoalLine)
        dailyGoal.lineColor = ContextCompat.getColor(requireActivity(), R.color.charStudyTimeGoalLine)
        dailyGoal.label = getString(R.string.chartDailyGoal)
        dailyGoal.textSize = resources.getDimension(R.dimen.dailyGoalLineTitle)

        axisLeft.addLimitLine(dailyGoal)
        axisLeft.setDrawLimitLinesBehindData(false)

        val titleText = view.findViewById<TextView>(R.id.title)

        titleText.typeface = App.typefaceManager.getTypeface("Roboto")
    }

    override fun onDestroyView() {

        super.onDestroyView()

    }

    /**
     * Truncates the left-axis value to a whole number and appends an apostrophe as a minute mark.
     */
    private val MinuteLabelFormatter : (Float) -> String = { value ->
        val minutes: Int = value.toInt()
        String.format("%d'", minutes)
    }

    /**
     * Used for bar value labels; an exact zero, as on filled-in empty days, is shown without the
     * mark.
     */
    private val ZeroOrMinuteFormatter: (Float) -> String = { value ->

        if (value == 0.0f) {
            "0"
        } else {
            String.format("%d'", value.toInt())
        }
    }
}
