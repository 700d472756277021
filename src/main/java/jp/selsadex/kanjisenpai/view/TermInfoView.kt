package jp.selsadex.kanjisenpai.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.EnumSet
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.TermRepository
// import jp.selsadex.kanjisenpai.fragment.StudyListTermFragment
import jp.selsadex.kanjisenpai.hasKanji

/**
 * Shows a term's word, reading, meanings, type, example sentences, kanji breakdown and audio
 * button.
 */
class TermInfoView(context: Context, attr: AttributeSet) : RelativeLayout(context, attr) {
    internal val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        inflater.inflate(R.layout.terminfo, this, true)
        // Hides the list progress until a list is set.
        setStudyListOrigin(null)
    }

    private fun centerTextViews(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ViewGroup) {
                centerTextViews(child)
            } else if (child?.javaClass == TextView::class.java) {
                (child as TextView).gravity = Gravity.CENTER
            }
        }
    }

    fun bindTerm(term: Term): File? {
        val termView = findViewById<TextView>(R.id.textTerm)
        termView.typeface = App.typefaceManager.getTypeface()
        val readingView = findViewById<TextView>(R.id.textReading)
        readingView.typeface = App.typefaceManager.getTypeface()
        val meaningView = findViewById<TextView>(R.id.textMeaning)
        val typeView = findViewById<TextView>(R.id.textType)

        // Terms without kanji, or studied as kana only, show the reading as the main text and
        // leave the reading line empty.
        val token = with (term) { if (hasKanji && !studyOnlyKana) word else reading }
        termView.text = token
        readingView.text = if (term.hasKanji && !term.studyOnlyKana) term.reading else ""

        meaningView.text = App.toSpanned(term.getStudyMeaningsAsString("<br>",
                EnumSet.of(Term.MeaningFlag.INSERT_NUMBERS, Term.MeaningFlag.SKIP_FIRST_TYPE),
                arrayOf(" <small><small><sup>(", ")</sup></small></small>"))
        )
        // Throws if the term has no study types.
        typeView.text = term.getStudyTypes()[0]

        val sentencesGroup = findViewById<ViewGroup>(R.id.sentences)
        // StudyListTermFragment.bindSentences(inflater, sentencesGroup, term)
        centerTextViews(sentencesGroup)

        // Each call adds another KanjiInfoView to word_info; none are removed.
        if (token.hasKanji()) {
            val kanjiInfo = KanjiInfoView(context, null)
            kanjiInfo.setKanji(token)
            val wordInfo = findViewById<ViewGroup>(R.id.word_info)
            wordInfo.addView(kanjiInfo)
        }

        val playSoundButton = findViewById<ImageButton>(R.id.play_sound_button)
        // With no audio file the button is hidden and null is returned.
        val soundFile = TermRepository.getMediaFile(term)
        if (soundFile != null) {
            playSoundButton.setOnClickListener(TermInfoView.PlaySoundClickListener(soundFile))
        } else {
            playSoundButton.visibility = View.GONE
        }

        return soundFile
    }

    private class PlaySoundClickListener(private val file: File) : View.OnClickListener {
        override fun onClick(v: View) {
            App.audio.play(file, true)
        }
    }

    // Sets visibility of studyListProgress text view and binds click on that text view to show word list description if appropriate.
    @SuppressLint("DefaultLocale")
    fun setStudyListOrigin(f: StudyList?) {
        val progressView = findViewById<TextView>(R.id.studyListProgress)
        if (f != null) {
            // Queries the database on the calling thread.
            val progress = App.db.studyListTable.getTermCount(f)
            progressView.text = String.format("%d/%d", progress, f.itemCount)
            progressView.setOnClickListener(object: OnClickListener {
                // show list origin in dialog
                override fun onClick(v: View) {
                    AlertDialog.Builder(context).setTitle(R.string.term_added_from_list).setCancelable(true).setMessage(TextUtils.join(" ", f.getDescriptionLines())).show()
                }
            })
            progressView.visibility = View.VISIBLE
        }
        else {
            // INVISIBLE keeps the view's layout space, unlike GONE.
            progressView.visibility = View.INVISIBLE
        }
    }
}
