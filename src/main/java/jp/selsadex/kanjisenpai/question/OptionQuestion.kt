/*
 * Builds a multiple-choice prompt: a subclass supplies the choices, and inflateLayout turns each
 * non-empty one into a button row, tags the first row as correct and shuffles the rows into the
 * options container. A click stores the chosen row and calls notifyAnswer, and getAnswer then
 * reads that row's tag. initView enables and highlights only the tagged row and dims the rest.
 * Button text is scaled by a zoom that is read from preferences each time it is accessed.
 */
package jp.selsadex.kanjisenpai.question

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.Button
import java.util.Collections
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

abstract class OptionQuestion(titleResId: Int, studyReview: StudyReview) :
    StudyPrompt(titleResId, R.layout.ask_options, studyReview) {

    /**
     * Row picked by the last click. It is null until a row is clicked, and getAnswer scores null
     * as AGAIN.
     */
    private var chosenView: View? = null

    private val answerTextZoom: Float
        get() {
            // Parses the stored string, so "1.5" gives 1.5. A missing or unparsable value throws,
            // and the getter falls back to 1.
            return try {
                App.defaultPreferences
                    .getString("keyAnswerTextZoom", "1.0")!!
                    .toFloat()
            } catch (e: Exception) {
                1f
            }
        }

    /**
     * Subclasses may override this to scale text differently from the preference.
     */
    protected open val textZoom: Float
        get() = answerTextZoom

    abstract fun choices(): Array<String>

    override fun initView(activity: Activity, view: ViewGroup) {
        val options_root = view.findViewById<ViewGroup>(R.id.question_options)
        for (i in 0 until options_root.childCount) {
            val optionView = options_root.getChildAt(i) as ViewGroup
            val button = optionView.findViewById<Button>(R.id.one_option)
            // Only the correct row stays clickable. Rows without a tag get the shared dim
            // animation.
            button.isEnabled = optionView.tag != null
            if (optionView.tag != null) {
                optionView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.standout))
            } else {
                optionView.startAnimation(dimAnimation)
            }
        }
    }

    protected fun createEmptyOptions(): Array<String> {
        // Premium users get six slots and others get five. Slots left empty produce no button in
        // inflateLayout.
        return Array(if (App.billingRepository.isPremium()) 6 else 5) { "" }
    }

    override fun inflateLayout(activity: Activity, parent: ViewGroup): View {
        val items = choices()
        val options = ArrayList<View>()
        val promptView = super.inflateLayout(activity, parent)
        val optionRoot = promptView.findViewById<ViewGroup>(R.id.question_options)
        val textSize = textZoom
        for (option in items) {
            if (option.isNotEmpty()) {
                val view = activity.layoutInflater
                    .inflate(R.layout.ask_one_option, optionRoot, false) as ViewGroup
                val optButton = view.findViewById<Button>(R.id.one_option)
                optButton.text = App.toSpanned(option)
                // Scales the inflated size in pixels, so 40px at zoom 1.5 becomes 60px.
                optButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, optButton.textSize * textSize)
                optButton.setOnClickListener {
                    chosenView = view
                    notifyAnswer()
                }
                optButton.setOnLongClickListener(OptionLongClickListener(activity))
                optButton.typeface = getTitleTypeface()
                options.add(view)
            }
        }
        // Tagging before the shuffle lets the tag travel with the correct row wherever it lands.
        options[0].tag = 1 // the first choice is always correct
        Collections.shuffle(options)
        for (e in options) {
            optionRoot.addView(e)
        }
        return promptView
    }

    override fun getAnswer(): Review.Answer {
        return if (chosenView?.tag != null) Review.Answer.EASY else Review.Answer.AGAIN
    }

    companion object {
        /**
         * Zero-duration, fill-after animation that holds alpha at 0.2. One instance is shared by
         * every dimmed row.
         */
        private val dimAnimation = AlphaAnimation(0.2f, 0.2f).apply {
            duration = 0
            fillAfter = true
        }
    }
}
