/*
 * Builds a card fragment in two steps: onCreateView inflates a shared card frame and fills its
 * content stub with the subclass's layout, then onViewCreated sets the title text and background
 * from the subclass and hides both buttons. Subclasses reveal buttons afterwards through
 * setPrimaryButton or setSecondaryButton.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.selsadex.kanjisenpai.android.R

/** Base class for reusable info cards */
abstract class InfoCard : Fragment() {
    protected abstract fun getTitleRes(): Int

    protected abstract fun getTitleBackgroundRes(): Int

    abstract fun getLayoutRes(): Int

    protected lateinit var rootView: View

    /**
     * Needs the view to exist, since requireView throws otherwise; call it from onViewCreated
     * after super, or the base class hides the button again.
     */
    fun setPrimaryButton(textId: Int, onClickListener: (View) -> Unit): Button {
        return requireView().findViewById<Button>(R.id.cardButton).apply {
            setText(textId)
            setOnClickListener(onClickListener)
            visibility = View.VISIBLE
        }
    }

    fun setSecondaryButton(textId: Int, onClickListener: (View) -> Unit): Button {
        return requireView().findViewById<Button>(R.id.cardButtonSecondary).apply {
            setText(textId)
            setOnClickListener(onClickListener)
            visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The container is passed only for layout parameters, since the fragment manager attaches
        // the returned view itself.
        rootView = inflater.inflate(R.layout.info_card, container, false)
        val stub: ViewStub = rootView.findViewById(R.id.cardContent)
        // The layout must be set before inflate, and a stub can only be inflated once.
        stub.layoutResource = getLayoutRes()
        stub.inflate()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cardTitle: TextView = rootView.findViewById(R.id.cardTitle)
        cardTitle.setBackgroundResource(getTitleBackgroundRes())
        requireView().findViewById<Button>(R.id.cardButton).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.cardButtonSecondary).visibility = View.INVISIBLE
        cardTitle.setText(getTitleRes())
    }
}
