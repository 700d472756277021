/*
 * Shows a card for the pending news text held by MessagingService. On each resume, the text is
 * split on the pipe character and one part is shown: the first when the main language is "en", the
 * second otherwise. The card is hidden when no news is pending, and any exception there is logged
 * instead of thrown. The dismiss button acknowledges the news and hides the card, and the card
 * shakes when its view is created.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import jp.selsadex.kanjisenpai.android.MessagingService
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger

class NewsCard : InfoCard() {

    override fun onResume() {
        super.onResume()
        try {
            val news = MessagingService.pendingNews
            news?.also {
                val newsParts =
                    TextUtils.split(it, "\\|")
                requireView().findViewById<TextView>(R.id.warning).text =
                    if (App.mainLanguage == "en") newsParts[0] else newsParts[1]
            }

            // Recomputed from pendingNews on every resume, whatever the dismiss button set before.
            rootView.visibility = if (news == null) View.GONE else View.VISIBLE
        } catch (e: Exception) {
            FileLogger.instance.logException("InfoCardFragment", "Exception showing news", e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setSecondaryButton(R.string.dismiss) {
            MessagingService.acknowledgeNews()
            rootView.visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.warningIcon).setImageResource(R.drawable.action_about)
        // Tints the drawable set on the line above, so setImageResource has to run first.
        DrawableCompat.setTint(
            requireView().findViewById<ImageView>(R.id.warningIcon).drawable,
            ContextCompat.getColor(requireActivity(), R.color.NewsIcon)
        )
        val animShake = AnimationUtils.loadAnimation(activity, R.anim.vibrate)
        // A repeatCount of 10 plays the shake once and then ten more times, eleven runs in all.
        animShake.repeatCount = 10
        rootView.startAnimation(animShake)

    }

    override fun getTitleRes(): Int = R.string.title_news

    override fun getTitleBackgroundRes(): Int = R.color.LightSeaGreen

    override fun getLayoutRes(): Int = R.layout.fragment_card_warning

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
