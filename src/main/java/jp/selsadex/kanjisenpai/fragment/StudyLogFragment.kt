/*
 * Draws a stacked bar chart of daily answer counts from a view model's log list, inserting empty
 * days so that each bar stands for one calendar day. onCreateView registers the observer and
 * inflates the layout. onViewCreated styles the axes and sets the visibility that depends on
 * premium status. renderChart builds the labels and the bar entries together, keyed by one shared
 * index, and hands them to the chart.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import kotlin.math.min

class StudyLogFragment : Fragment() {

	/**
	 * These getters look the view up on every access and call requireView, so they throw if the
	 * fragment has no view.
	 */
	private val graph_log get() = requireView().findViewById<BarChart>(R.id.graph_log)
	private val title get() = requireView().findViewById<TextView>(R.id.title)
	private val onlyPremium get() = requireView().findViewById<View>(R.id.onlyPremium)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		// Setup data
		val vm: StudyLogViewModel by viewModels()
		// A null list is skipped, and no chart is drawn for it.
		vm.studyLogs.observe(viewLifecycleOwner) { logs -> logs?.let { renderChart(it) } }

		return inflater.inflate(R.layout.fragment_studylog, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// General settings
		graph_log.description.isEnabled = false

		// Left Y Axis
		graph_log!!.let {
			val yAxisLeft = it.axisLeft

			// Hide axis
			yAxisLeft.setDrawAxisLine(false)

			// Standard formatting
			yAxisLeft.valueFormatter = toValueFormatter { value -> "%d".format(value.toInt()) }
		}

		// Right Y Axis
		graph_log.axisRight.isEnabled = false

		// X axis
		graph_log!!.xAxis.setDrawGridLines(false)

		// "Learning log" label font
		title.typeface =
			App.typefaceManager.getTypeface("Roboto")

		// Visibility for premium
		onlyPremium
			.visibility = if (App.billingRepository.isPremium()) View.GONE else View.VISIBLE
		graph_log
			.visibility = if (App.billingRepository.isPremium()) View.VISIBLE else View.INVISIBLE
	}

	/**
	 * Does nothing for non-premium users. Otherwise each bar's x position equals its index in
	 * labels, so the x-axis formatter can map a position straight to its text.
	 */
	private fun renderChart(logs: List<StudyLog>) {
		// Render the chart if the user is premium, otherwise not.
		if (!App.billingRepository.isPremium()) {
			return
		}

		var labels: ArrayList<String> = arrayListOf()

		// Copy the log data to the chart
		val series: ArrayList<BarEntry> = arrayListOf()
		var index: Int = 0;
		val dateFormat = StudyLog.timestampDateFormat

		val dayOfMonthFormatter: SimpleDateFormat = SimpleDateFormat("d", Locale.US) // E.g. "7"
		val monthFormatter = SimpleDateFormat("MMM", Locale.US) // E.g. "Jun"

		val calendar = Calendar.getInstance()
		var previousLogDate: Calendar? = null
		// Gap filling assumes that, once reversed, the list runs from oldest to newest date.
		for (log in logs.reversed()) {
			try {
				val logDate = dateFormat.parse(log.date)
				calendar.time = logDate

				// Make sure that there is data from day-to-day without gaps
				if (previousLogDate == null) {
					// The first parsed log seeds the running date with its own day, so no empty
					// bars come before it.
					previousLogDate = calendar.clone() as Calendar
				}
				// This is the same Calendar object as previousLogDate, so advancing it also moves
				// previousLogDate, which the fill-up to today reads later. For example, with logs
				// on the 3rd and the 6th, the running date is the 4th after the first log. At the
				// 6th, zero bars are added for the 4th and 5th, and the running date then becomes
				// the 7th.
				var previousLogDateIterator = previousLogDate
				while (previousLogDateIterator.before(calendar)) {
					val iteratedLabel: String
					// On the first of a month the label is the month name; on other days it is the
					// day number.
					if (previousLogDateIterator.get(Calendar.DAY_OF_MONTH) == 1) {
						iteratedLabel = monthFormatter.format(previousLogDateIterator.time)
					} else {
						iteratedLabel = dayOfMonthFormatter.format(previousLogDateIterator.time)
					}
					labels.add(iteratedLabel)

					series.add(BarEntry(index.toFloat(), floatArrayOf(0f, 0f, 0f, 0f)))
					previousLogDateIterator.add(Calendar.DAY_OF_MONTH, 1)
					index++
				}
				// Continue with the day after this log
				previousLogDateIterator.time = calendar.time
				previousLogDateIterator.add(Calendar.DAY_OF_MONTH, 1)

				val label: String
				if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
					label = monthFormatter.format(logDate)
				} else {
					label = dayOfMonthFormatter.format(logDate)
				}
				labels.add(label)
			} catch (e: ParseException) {
				// An unparseable date still gets a bar, labelled with its raw text, and it leaves
				// the running date unchanged.
				labels.add(log.date)
			}

			series.add(BarEntry(index.toFloat(), floatArrayOf(log.easy.toFloat(), log.good.toFloat(), log.hard.toFloat(), log.again.toFloat())))
			index += 1
		}

		// Add the last entry for today
		val today = Calendar.getInstance()
		// Starts from the day after the last parsed log. With no parsed logs it starts from a copy
		// of today, which is not before today, so no bars are added.
		var todayIterator = (previousLogDate ?: today.clone()) as Calendar
		while (todayIterator.before(today)) {
			val label: String
			if (todayIterator.get(Calendar.DAY_OF_MONTH) == 1) {
				label = monthFormatter.format(todayIterator.time)
			} else {
				label = dayOfMonthFormatter.format(todayIterator.time)
			}
			labels.add(label)

			series.add(BarEntry(index.toFloat(), floatArrayOf(0f, 0f, 0f, 0f)))
			todayIterator.add(Calendar.DAY_OF_MONTH, 1)
			index += 1
		}

		// Each bar stacks easy, good, hard and again in that order, matching the colours and
		// stackLabels below.
		val dataSet = BarDataSet(series, getString(R.string.chartLogDataSetLabel)).apply {
			setDrawValues(true)
			valueFormatter = toValueFormatter { value ->
				if (value == 0f)
					"0"
				else
					"%d".format(value.toInt())
			}

			// Use default color scheme for difficulty
			setColors(intArrayOf(
				R.color.LightGreen,
				R.color.Green,
				R.color.Orange,
				R.color.Red
			), activity)

			stackLabels = arrayOf(
				getString(R.string.answer_easy),
				getString(R.string.answer_good),
				getString(R.string.answer_hard),
				getString(R.string.answer_again)
			)
		}

		// Prepare the chart
		val chartData = BarData(dataSet)
		graph_log.apply {
			data = chartData
			setDoubleTapToZoomEnabled(true)

			// x axis
			xAxis.let {
				it.valueFormatter = toValueFormatter { position ->
					val idx = position.toInt()
					// Positions outside the label list show no text.
					if (idx in 0..labels.lastIndex) labels[idx] else ""
				}
			}
			// At most seven bars are visible at once, and moveViewToX scrolls to the end so the
			// latest days show.
			setVisibleXRangeMaximum(7f)
			xAxis.setLabelCount(min(7,labels.size))
			this.moveViewToX(series.size.toFloat())

			setPinchZoom(true)
			setDrawValueAboveBar(true)

			invalidate()
		}

		// Fade out if the user is not premium
		val alpha = if (App.billingRepository.isPremium()) 1f else 0.03f
		// A zero-length animation with fillAfter keeps the chosen alpha applied after it ends.
		val alphaAnimation = AlphaAnimation(alpha,alpha).apply {
			duration = 0 // ms
			fillAfter = true
		}
		graph_log.startAnimation(alphaAnimation)
	}
}
