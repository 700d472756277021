/*
 * Shows the about screen: it inflates the layout, writes the app version into a text view, and
 * makes each link view open the URL string mapped to its id. A hidden trigger view counts taps,
 * and from the sixth tap on it opens a dialog that shows the device's androidId, takes a promo
 * code, passes it to the billing repository and reports the outcome in a second dialog. Both
 * listeners exist from construction but are attached only in onViewCreated, once the layout
 * exists.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import jp.selsadex.kanjisenpai.activity.openUrl
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger

/**
 * A simple [Fragment] subclass.
 */
class AboutFragment : Fragment() {

    /**
     * Counts taps on the promo trigger for the life of this fragment instance and is never reset,
     * so once the threshold is passed every later tap reopens the dialog.
     */
    private var promoTapCount = 0

    companion object {
        /**
         * Maps view ids to URL string resources; its keys are also the list of views that get the
         * link listener, so an entry here is all a new link needs.
         */
        private val urlMap = hashMapOf(
            R.id.lib_chart to R.string.lib_chartlibrary_url,
            R.id.lib_webhostinghub to R.string.lib_webhostinghub,
            R.id.lang_edict to R.string.lang_edict_url,
            R.id.lang_kanjidic to R.string.lang_kanjidic_url,
            R.id.lang_hispadic to R.string.lang_hispadic_url,
            R.id.lang_kanjivg to R.string.lang_kanjivg_url,
            R.id.privacy_policy to R.string.privacy_policy_url
        )
    }

    private val linkClickListener = View.OnClickListener {
        // The !! holds because this listener is attached only to views whose ids are keys of
        // urlMap.
        openUrl(requireActivity(), getString(urlMap[it.id]!!))
    }

    private val promoClickListener = View.OnClickListener {
        // The post-increment compares the old count: taps one to five see 0 to 4 and do nothing,
        // and the sixth sees 5 and opens the dialog.
        if (promoTapCount++ >= 5) {
            val promo = EditText(activity)
            promo.setLines(6)
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.add_promo_code)
                .setMessage(getString(R.string.promo_code_for) + '[' + App.androidId + ']')
                .setView(promo)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val filled = try {
                        val code = promo.text.toString()
                        // The result of redeemPromoCode decides the dialog message; any exception
                        // counts as an invalid code after being logged.
                        App.billingRepository.redeemPromoCode(code)
                    } catch (e: Exception) {
                        FileLogger.instance.logException(
                            AboutFragment::class.java.simpleName,
                            "Exception registering promo",
                            e
                        )
                        false
                    }

                    App.showDialog(
                        requireActivity(),
                        R.string.promo_code_result,
                        if (filled)
                            R.string.ok
                        else
                            R.string.promo_code_is_not_valid
                    )
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Add version info
        with (requireView().findViewById<TextView>(R.id.textVersion)) {
            this.text = App.versionFull
        }

        // Register event listeners
        for ((k, _) in urlMap) {
            view.findViewById<View>(k).setOnClickListener(linkClickListener)
        }
        requireView().findViewById<TextView>(R.id.promoTrigger)
            .setOnClickListener(promoClickListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
