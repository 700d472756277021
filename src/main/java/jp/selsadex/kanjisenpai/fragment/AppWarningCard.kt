/*
 * Shows a warning card with the market-not-available message while the billing view model reports
 * premium state as unavailable, and hides it when that state is true. The dismiss button hides the
 * card and sets a flag shared by every instance, so it stays hidden for the rest of the process
 * even if the state changes again.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.viewmodel.BillingViewModel

class AppWarningCard : InfoCard() {

    private val viewModel : BillingViewModel by viewModels()

    override fun getTitleRes() = R.string.app_warning

    override fun getTitleBackgroundRes() = R.color.OrangeRed

    override fun getLayoutRes() = R.layout.fragment_card_warning

    companion object {
        var dismissed = false
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.premiumState.observe(viewLifecycleOwner, Observer { available ->
            val availabilityCheck = requireView().findViewById<TextView>(R.id.warning)
            availabilityCheck.text =
                App.instance.resources.getString(R.string.market_not_available)
            // Visible only when not dismissed and available is false; every other combination
            // gives GONE.
            rootView.visibility = if (!dismissed) {
                if (!available) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } else {
                View.GONE
            }
        })

        setSecondaryButton(R.string.dismiss) {
            rootView.visibility = View.GONE
            dismissed = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
