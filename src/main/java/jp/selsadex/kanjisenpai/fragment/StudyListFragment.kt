/*
 * A base fragment lists study lists in a ListView, building each row through an inner adapter,
 * while subclasses supply the lists and decide which row controls appear and what clicks do.
 * refreshList replaces the adapter with a fresh one built from getStudyLists; it runs on every
 * resume and on each change to the billing view model's expandedSkus, so rows pick up purchase
 * changes. The row buttons and the checkbox carry their StudyList in the view tag, and shared
 * listeners read it back to call the abstract hooks. Owned labels query App.billingRepository each
 * time a row is bound.
 */
package jp.selsadex.kanjisenpai.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import java.util.LinkedList
import java.util.Locale

import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.viewmodel.BillingViewModel
import jp.selsadex.kanjisenpai.db.StudyListTable

abstract class StudyListFragment : ListFragment() {

    abstract fun getStudyLists(): List<StudyList>

    /**
     * Scoped to this fragment by viewModels(); it is only read in onViewCreated, where
     * expandedSkus triggers a refresh.
     */
    val viewModel: BillingViewModel by viewModels()

    inner class StudyListAdapter(context: Context, objects: List<StudyList>) : ArrayAdapter<StudyList>(context,
        R.layout.list_item_studylist, objects) {

        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // These listeners are created once per adapter and shared by all rows; each one finds its
        // list through the view tag, so getView sets the tag on a control before attaching the
        // listener.
        private val buyClickListener = View.OnClickListener{ v: View ->
            val studyList = v.tag as StudyList
            onBuyClicked(studyList)
        }

        private val studyingChangeListener = CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            val studyList = buttonView.tag as StudyList
            onStudyingChanged(studyList, isChecked)
        }

        private val menuClickListener = View.OnClickListener {it: View ->
            val studyList = it.tag as StudyList
            // The menu is built for the tagged list and receives the clicked button; rows only get
            // this listener while isMenuEnabled is true.
            createMenu(studyList, it)!!.show()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows may be recycled through convertView, so every branch below sets visibility,
            // text or image explicitly; otherwise a row would keep the state of the list it showed
            // before.
            val itemView = convertView ?: inflater.inflate(R.layout.list_item_studylist, parent, false)
            getItem(position)?.let { studyList ->
                itemView.findViewById<ImageButton>(R.id.list_menu).apply {
                    if(isMenuEnabled(studyList)) {
                        visibility = View.VISIBLE
                        tag = studyList
                        setOnClickListener(menuClickListener)
                    } else {
                        visibility = View.GONE
                    }
                }
                // Show checkbox
                (itemView.findViewById<CheckBox>(R.id.checkbox)).apply {
                    if(shouldShowCheckbox(studyList)) {
                        visibility = View.VISIBLE
                        tag = studyList
                        // The listener is detached before isChecked is set so that binding a
                        // recycled row does not fire onStudyingChanged with the bound value; it is
                        // reattached afterwards.
                        setOnCheckedChangeListener(null)
                        isChecked = studyList.isStudying
                        setOnCheckedChangeListener(studyingChangeListener)
                    } else {
                        visibility = View.GONE
                    }
                }

                // The first description line is read without a check, so each list must yield at
                // least one; a missing second line leaves text3 empty.
                val descriptions = studyList.getDescriptionLines()
                itemView.findViewById<TextView>(R.id.term).text = descriptions[0]
                itemView.findViewById<TextView>(R.id.text3).text = if (descriptions.count()>1) descriptions[1] else ""
                val infoStrings = LinkedList<String>()
                if (studyList.isPremium) {
                    infoStrings.add(context.getString(R.string.content_premium))
                }
                if (studyList.isUserCreated) {
                    infoStrings.add(context.getString(R.string.content_user_created))
                }

                // The button is kept so the owned label below can depend on whether it ended up
                // visible; shouldShowBuyButton also receives the button itself.
                val buyButton = (itemView.findViewById<Button>(R.id.buy_button)).apply {
                    if(shouldShowBuyButton(studyList, this)) {
                        visibility = View.VISIBLE
                        tag = studyList
                        setOnClickListener(buyClickListener)
                    } else {
                        visibility = View.GONE
                    }
                }


                // A "*" code adds no language entry; any other code becomes a Locale whose display
                // name is in the device's default locale.
                if (studyList.lang != "*") {
                    val locale = Locale(studyList.lang)
                    val lang = locale.displayName
                    infoStrings.add(lang)
                }

                if (studyList.itemCount != 0) {
                    val wordStr = context.getString(R.string.n_words)
                    val words = String.format(wordStr, studyList.itemCount)
                    infoStrings.add(words)
                }

                // Audio and sentence counts only appear above 10, e.g. 10 media files add nothing
                // while 11 add an entry; word counts appear for any nonzero value.
                if (studyList.mediaCount > 10) {
                    val audiosStr = context.getString(R.string.n_audios)
                    val audios = String.format(audiosStr, studyList.mediaCount)
                    infoStrings.add(audios)
                }

                if (studyList.sentenceCount > 10) {
                    val sentencesStr = context.getString(R.string.n_sentences)
                    val sentences = String.format(sentencesStr, studyList.sentenceCount)
                    infoStrings.add(sentences)
                }

                val text2 = itemView.findViewById<TextView>(R.id.text2)
                // Entries join in the order added: premium, user created, language, words, audios,
                // sentences, separated by ", ".
                text2.text = TextUtils.join(", ", infoStrings)

                // User lists get a fixed drawable and others are cleared; a decodable icon file
                // then overrides either, scaled to 64 by 64 without filtering.
                if (studyList.isUserCreated) {
                    val icon = itemView.findViewById<ImageView>(R.id.listIcon)
                    icon.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ninja_boy))
                } else {
                    itemView.findViewById<ImageView>(R.id.listIcon).setImageDrawable(null)
                }

                // Load image
                val file = StudyListTable.getIconFile(studyList)
                if(file!=null) {
                    val icon = itemView.findViewById<ImageView>(R.id.listIcon)
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    if(bitmap!=null) {
                        icon.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 64, 64, false))
                    }
                }

                // Show owned label
                (itemView.findViewById<TextView>(R.id.audio_owned)).apply {
                    val audioPurchased = App.billingRepository.canUseAudio(studyList)
                    val sentencePurchased = App.billingRepository.isSentencesUnlocked(studyList)
                    val isCustomList = App.billingRepository.isUserListPurchased(studyList)
                    // The first true case wins: audio with sentences, audio alone, custom list,
                    // otherwise sentences. The text is set even when nothing is owned, because the
                    // label is then hidden.
                    setText(when {
                        audioPurchased && sentencePurchased -> R.string.audio_sentences_pack_owned
                        audioPurchased -> R.string.audio_pack_owned
                        isCustomList -> R.string.custom_pack_owned
                        else -> R.string.sentences_pack_owned
                    })
                    // Shown only when something is owned and the buy button is hidden; for
                    // example, owned audio with a visible buy button leaves the label gone.
                    visibility = if ((audioPurchased||sentencePurchased||isCustomList)&&(buyButton.visibility!=View.VISIBLE)) View.VISIBLE else View.GONE
                }
            }
            return itemView
        }
    }

    fun refreshList() {
        // onResume and the expandedSkus observer can both call this, and the adapter needs the
        // activity as its context, so a detached fragment skips the rebuild.
        if(this.activity==null) return
        listAdapter = StudyListAdapter(requireActivity(), getStudyLists())
    }

    protected abstract fun onBuyClicked(studyList: StudyList)

    protected abstract fun onStudyingChanged(studyList: StudyList, isStudying: Boolean)

    protected abstract fun isMenuEnabled(studyList: StudyList):Boolean

    protected abstract fun createMenu(studyList: StudyList, view: View): PopupMenu?

    protected abstract fun shouldShowCheckbox(studyList: StudyList):Boolean

    protected abstract fun shouldShowBuyButton(studyList: StudyList, buyButton: Button): Boolean

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        (listView.getItemAtPosition(position) as StudyList?)?.apply {
            onStudyListSelected(this)
        }
    }

    protected abstract fun onStudyListSelected(studyList: StudyList)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Dividers are removed and single choice mode lets one row be checked at a time.
        listView.apply {
            divider = null
            dividerHeight = 0
            choiceMode = ListView.CHOICE_MODE_SINGLE
        }
    }

    override fun onResume() {
        super.onResume()
        refreshList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so refreshes stop once the view is destroyed and resume
        // with a new view; any emitted value causes a full rebuild.
        viewModel.expandedSkus.observe(viewLifecycleOwner, Observer {
            refreshList()
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
