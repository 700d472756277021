/*
 * Runs a background search for the words in a query against one study list and shows each search
 * string with its matching terms as checkable rows. The user can pick terms, the kana-only option
 * and individual meanings, and a menu action saves the picks to the list in one database
 * transaction. Data flows from the arguments built by createArguments, through onActivityCreated,
 * which loads the list and starts the view model search, into the results observer and then into
 * the adapter. Check listeners write straight into each TermMatches' activeTerms, selectedTerms
 * and meaningSelections, and addSelectedTerms later reads those same objects, so those objects are
 * the state the screen and the save step share.
 */
package jp.selsadex.kanjisenpai.fragment

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.ListFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.util.BitSet
import jp.selsadex.kanjisenpai.ListTerm
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.viewmodel.SearchTermsViewModel
import jp.selsadex.kanjisenpai.app.viewmodel.TermMatches
import jp.selsadex.kanjisenpai.db.TermRepository
import jp.selsadex.kanjisenpai.util.snackbar

class SearchTermsFragment : ListFragment() {


    /**
     * Stays -1 until loadStudyList stores the id from the arguments; it is then used as the list
     * id of every saved ListTerm.
     */
    private var studyListId: Long = -1
    private var studyList: StudyList? = null
    private var adapter: SearchResultAdapter? = null
    private var searchQuery: String? = null

    @SuppressLint("InflateParams")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView.divider = null
        listView.dividerHeight = 0

        // Sets the message for an empty list to the lookup text, shown while the list has no rows.
        setEmptyText(requireActivity().getString(R.string.looking_up_words))

        // The list must be loaded before searchInBackground, and the id must resolve to a list and
        // the search argument must be present, or the non-null assertions below throw.
        loadStudyList(requireArguments().getLong("study_list_id"))
        searchQuery = requireArguments().getString("search")

        val viewModel = ViewModelProviders.of(this).get(SearchTermsViewModel::class.java)
        adapter = SearchResultAdapter(requireActivity())
        listAdapter = adapter
        observeSearchResults(viewModel)

        viewModel.searchInBackground(studyList!!, searchQuery!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_terms_result, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_list_addwords -> {
                addSelectedTerms()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    @SuppressLint("StringFormatMatches")
    private fun addSelectedTerms() {
        val studyList = studyList ?: return
        val adapter = adapter ?: return
        val db = App.db
        var itemCount = studyList.itemCount
        // Caps the list size at 600 items for premium users and 5 for everyone else, counting the
        // items the list already holds.
        val maxItemCount = if (App.billingRepository.isPremium()) 600 else 5
        val dbConnection = db.getWritableDatabase()
        // All saves and the item count refresh commit together; if anything throws before
        // setTransactionSuccessful, the finally block ends the transaction without success and the
        // writes roll back.
        dbConnection.beginTransaction()
        try {
            var notAdded = 0
            var added = 0
            var itemLimitReached = false
            for (i in 0 until adapter.count) {
                val matches = adapter.getItem(i)!!
                if (matches.termsFound.isNotEmpty()) {
                    var termIndex = 0
                    for (term in matches.termsFound) {
                        // activeTerms is indexed by the term's indexOf position, while meaning and
                        // kana selections use the loop position termIndex, matching how getView
                        // binds each checkbox.
                        val indexInAllMatches = matches.termsFound.indexOf(term)
                        if (matches.activeTerms[indexInAllMatches]) {

                            // break leaves only this match's inner loop, so each later match also
                            // stops at its first active term. Example on the free tier: the list
                            // holds 3 items and 4 terms are checked, so 2 are saved and the third
                            // sets itemLimitReached.
                            if (itemCount >= maxItemCount) {
                                itemLimitReached = true
                                break
                            }

                            val selectedMeanings = matches.meaningSelections[termIndex]
                            val onlyKanaSelected = matches.selectedTerms[termIndex]
                            val studyFlags = Term.buildStudyFlags(selectedMeanings, onlyKanaSelected)

                            val listTerm = ListTerm(studyListId, term.id, 0L, studyFlags)
                            // A false result from saveTerm is counted as added and raises
                            // itemCount; a true result is counted in notAdded.
                            if (!db.studyListTable.saveTerm(listTerm)) {
                                added++
                                itemCount++
                            } else {
                                notAdded++
                            }
                        }
                        // Advanced for every found term, checked or not, so it stays in line with
                        // the per-position selection lists.
                        termIndex++
                    }
                }
            }
            db.studyListTable.refreshItemCount(studyList)
            dbConnection.setTransactionSuccessful()

            // The format arguments are passed as the not-added count first, then the added count.
            val message = String.format(requireActivity().getString(R.string.added_words_info), notAdded, added)
            snackbar(message)
            if (itemLimitReached) {
                // Hitting the limit at exactly 5 items brings up the premium offer. Any other
                // count, such as 600 for a premium list, shows the plain limit error.
                if (itemCount == 5) {
                    App.showPremiumDialog(requireActivity(), String.format(requireActivity().getString(R.string.error_terms_limit_free), 5))
                } else {
                    App.showErrorDialog(requireActivity(), String.format(requireActivity().getString(R.string.error_terms_limit), 600))
                }
            }

        } finally {
            if (dbConnection.inTransaction()) {
                dbConnection.endTransaction()
            }
        }

        // Reached only when no exception escaped, so the screen closes after the transaction has
        // ended.
        findNavController().navigateUp()
    }


    private fun loadStudyList(listId: Long) {
        studyListId = listId
        studyList = App.db.studyListTable.getList(listId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun observeSearchResults(viewModel: SearchTermsViewModel) {
        // Observes with the view's lifecycle, so updates stop when the view is destroyed. A null
        // result hides the list behind the progress indicator, a failure shows an empty list with
        // a snackbar, and a success fills the adapter.
        viewModel.results.observe(viewLifecycleOwner, Observer { searchResult ->
            if (searchResult != null) {
                setListShown(true)
                if (searchResult.success) {
                    adapter?.setItems(searchResult.result)
                } else {
                    adapter?.setItems(ArrayList())
                    Snackbar.make(requireActivity().findViewById(android.R.id.content),
                            R.string.error_getting_remove_terms,
                            Snackbar.LENGTH_LONG).show()
                }
            } else {
                setListShown(false)
            }
        })
    }

    /**
     * getView inflates its own row layout, so the built-in two-line layout passed here is not used
     * for the rows it draws.
     */
    class SearchResultAdapter(context: Context) : ArrayAdapter<TermMatches>(context, android.R.layout.simple_list_item_2) {

        private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Plays the File that bindTerm stores in the button's tag.
         */
        private val playClickListener: (View) -> Unit = { v ->
            val file = v.tag as File
            App.audio.play(file, true)
        }


        /**
         * Replaces the whole contents; passing null leaves the adapter empty.
         */
        fun setItems(matchesList: List<TermMatches>?) {
            clear()
            if (matchesList != null) {
                addAll(matchesList)
            }
        }

        @SuppressLint("InflateParams")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: inflater.inflate(R.layout.list_item_search_result, parent, false)!!

            val termMatches = getItem(position)

            val searchText = view.findViewById<TextView>(R.id.search)
            searchText.text = termMatches!!.termSearch

            val parentLinear = view.findViewById<ViewGroup>(R.id.found_terms)
            // A reused row still holds the previous item's term views, so they are cleared and
            // fresh term views are inflated for each bind.
            parentLinear.removeAllViews()

            val notFoundView = view.findViewById<View>(R.id.not_found)

            if (termMatches.termsFound.isNotEmpty()) {
                notFoundView.visibility = View.GONE

                var termIndex = 0
                for (term in termMatches.termsFound) {
                    val termView = inflater.inflate(R.layout.list_item_search_result_term, parentLinear, false)

                    val indexInAllMatches = termMatches.termsFound.indexOf(term)
                    val selectedMeanings = termMatches.meaningSelections[termIndex]
                    bindTerm(term, selectedMeanings, termView)

                    val selected = termView.findViewById<CheckBox>(R.id.selected)
                    selected.setOnCheckedChangeListener(null) // View is recycled!
                    selected.isChecked = termMatches.activeTerms[indexInAllMatches]
                    selected.setOnCheckedChangeListener(SelectedCheckListener(termMatches, term))

                    val onlyKana = termView.findViewById<CheckBox>(R.id.onlyKana)
                    // Terms usually written in kana get no kana-only option.
                    onlyKana.visibility = if (term.isUsuallyKana) View.GONE else View.VISIBLE
                    onlyKana.setOnCheckedChangeListener(null) // View is recycled!
                    onlyKana.isChecked = termMatches.selectedTerms[termIndex]
                    // The tag carries the term's position so OnlyKanaCheckListener knows which
                    // selectedTerms slot to write.
                    onlyKana.tag = termIndex
                    onlyKana.setOnCheckedChangeListener(OnlyKanaCheckListener(termMatches))

                    parentLinear.addView(termView)
                    termIndex++
                }
            } else {
                notFoundView.visibility = View.VISIBLE
            }

            return view
        }

        private fun bindTerm(term: Term, meaningSelections: BitSet, view: View) {
            // Clears the study flags on the Term object itself, which is the same object held in
            // the match list.
            term.studyFlags = ""

            val termTextView = view.findViewById<TextView>(R.id.term)
            termTextView.typeface = App.typefaceManager.getTypeface()
            val readingTextView = view.findViewById<TextView>(R.id.reading)
            val typesTextView = view.findViewById<TextView>(R.id.type)

            // Picks the display form. A kana-only term shows its reading alone. A kanji term with
            // a reading shows the reading large and the word in italics when usually kana, or else
            // the word with its reading. Anything else shows the word alone.
            if (term.studyOnlyKana) {
                termTextView.text = term.reading
                readingTextView.text = ""
            } else if (term.hasKanji && term.reading.isNotEmpty()) {
                if (term.isUsuallyKana) {
                    termTextView.text = term.reading
                    readingTextView.text = term.word
                    readingTextView.setTypeface(null, Typeface.ITALIC)
                } else {
                    termTextView.text = term.word
                    readingTextView.text = term.reading
                    readingTextView.setTypeface(null, Typeface.NORMAL)
                }
            } else {
                termTextView.text = term.word
                readingTextView.text = ""
            }
            typesTextView.text = term.getStudyTypes()[0]

            val meaningTextView = view.findViewById<TextView>(R.id.meaning)
            // The plain meaning text is hidden in favour of one checkbox per meaning.
            meaningTextView.visibility = View.GONE

            val meaningLinear = view.findViewById<ViewGroup>(R.id.meaning_select_layout)
            meaningLinear.visibility = View.VISIBLE
            meaningLinear.removeAllViews()

            val meanings = term.meanings
            for (i in meanings.indices) {
                val meaningText = meanings[i]
                // With attachToRoot set to true, inflate returns meaningLinear itself, not the new
                // view, so the last child is the view just added; the meaning layout's root must
                // therefore be a CheckBox.
                val child = inflater.inflate(R.layout.list_item_term_meaning_select, meaningLinear, true) as ViewGroup
                val meaningCheckBox = child.getChildAt(child.childCount - 1) as CheckBox
                meaningCheckBox.text = meaningText
                meaningCheckBox.setOnCheckedChangeListener(null) //View is recycled!
                meaningCheckBox.isChecked = meaningSelections[i]
                // The tag holds the meaning index that MeaningCheckListener uses as the bit
                // position.
                meaningCheckBox.tag = i

                meaningCheckBox.setOnCheckedChangeListener(MeaningCheckListener(meaningSelections))
                // A term with a single meaning cannot be toggled, so that one meaning keeps its
                // preset state.
                meaningCheckBox.isClickable = term.meanings.size > 1
            }

            val playButton = view.findViewById<ImageButton>(R.id.play_term)
            // When audio is disabled, the button is left as the layout defines it.
            if (App.audio.isEnabled) {
                val audioFile = TermRepository.getMediaFile(term)
                if (audioFile != null) {
                    playButton.tag = audioFile
                    playButton.setOnClickListener(playClickListener)
                    playButton.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the row layout the same whether or not
                    // audio exists.
                    playButton.visibility = View.INVISIBLE
                    playButton.setOnClickListener(null)
                }
            }

        }

        private class SelectedCheckListener(private val termMatches: TermMatches, private val term: Term) : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // The position is looked up when the box changes, using the same indexOf rule as
                // addSelectedTerms.
                val indexInAllMatches = termMatches.termsFound.indexOf(term)
                termMatches.activeTerms[indexInAllMatches] = isChecked
            }
        }

        private class OnlyKanaCheckListener(private val termMatches: TermMatches) : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                val termIndex = buttonView.tag as Int
                termMatches.selectedTerms[termIndex] = isChecked
            }
        }

        private class MeaningCheckListener(private val meaningSelections: BitSet) : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Writes into the BitSet held by TermMatches.meaningSelections, the same one
                // addSelectedTerms later reads.
                meaningSelections[buttonView.tag as Int] = isChecked
            }
        }

    }

    companion object BundleFactory {
        /**
         * The keys must match the ones read in onActivityCreated, and both values are required
         * there.
         */
        fun createArguments(studyListId: Long, search: String): Bundle {
            val fragmentArgs = Bundle()
            fragmentArgs.putLong("study_list_id", studyListId)
            fragmentArgs.putString("search", search)
            return fragmentArgs
        }
    }

}
