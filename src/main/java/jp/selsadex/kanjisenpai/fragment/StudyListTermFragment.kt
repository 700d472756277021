/*
 * Shows the terms of one study list and lets the user change which of them are studied. The
 * fragment arguments give studyListId, and setting it loads the StudyList. loadTerms then creates
 * the adapter and starts loader 0. The loader queries the list's terms and refreshes the progress
 * stats, and onLoadFinished swaps the cursor into the adapter. Search text goes through the
 * adapter's filter to termFilter. getView builds each row from a term fetched by id. User-created
 * lists can also add terms through a dialog that opens the search screen, and remove terms by long
 * press.
 */
package jp.selsadex.kanjisenpai.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FilterQueryProvider
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.ListFragment
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.navigation.fragment.findNavController
import java.io.File
import java.io.IOException
import java.util.EnumSet
import java.util.Locale
import kotlinx.coroutines.launch
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.FileChooser
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.android.TermCursorLoader
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.viewmodel.readQueryFile
import jp.selsadex.kanjisenpai.db.FilteredCursor
import jp.selsadex.kanjisenpai.db.TermRepository
import jp.selsadex.kanjisenpai.db.TranslationRepository
import jp.selsadex.kanjisenpai.hasKanji
import jp.selsadex.kanjisenpai.question.QuestionFactory
import jp.selsadex.kanjisenpai.util.getUserPermissions
import jp.selsadex.kanjisenpai.view.KanjiInfoView

/**
 * Display the list of terms contained within a study list.
 * Also allow adding and removing terms from a study list.
 */
class StudyListTermFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Stays null until the first loadTerms call; loadTerms uses its nullness to choose between
	 * initLoader and restartLoader.
	 */
	private var adapter: TermCursorAdapter? = null
	
	/**
	 * Every assignment reloads the StudyList from the database; -1 means no list is set, and
	 * onActivityCreated skips loading in that case.
	 */
	var studyListId: Long = -1
		set(id) {
			field = id
			studyList = App.db.studyListTable.getList(field)
		}
	
	var studyList: StudyList? = null
		private set
	
	/**
	 * False both when no list is loaded and when the list is not user-created; it gates the
	 * add-terms menu item, the empty text and the long-press remove menu.
	 */
	private val isEditable: Boolean
		get() = studyList?.isUserCreated ?: false
	
	/**
	 * Runs a fresh query on every filter pass; a null or empty search returns the whole cursor
	 * unchanged.
	 */
	private val termFilter = object : FilterQueryProvider {
		override fun runQuery(sequence: CharSequence?): Cursor {
			val cursor = App.db.studyListTable.queryTerms(studyListId, false)
			if (sequence == null || sequence.isEmpty()) {
				return cursor
			}
			return FilteredCursor(cursor, object : FilteredCursor.FilterPredicate {
				override fun accept(): Boolean {
					// The predicate reads the cursor's current row, so each row costs one term
					// lookup by id while the FilteredCursor scans.
					val term = App.db.termRepository.getTermById(
							cursor.getLong(cursor.getColumnIndex("termid")))
					// Word and reading are matched case-sensitively, while meanings are lowercased
					// on both sides, so "Water" still matches a meaning "water".
					if (term.word.contains(sequence) || term.reading.contains(sequence)) {
						return true
					}
					val flatMeaning = term.getStudyMeaningsAsString().lowercase()
					if (flatMeaning.contains(sequence.toString().lowercase())) {
						return true
					}
					return false
				}
			}
			)
		}
	}
	
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		
		// The list divider is removed entirely by setting its height to 0 and the drawable to
		// null.
		val listView = listView
		listView.dividerHeight = 0
		listView.setDivider(null)
		// The empty text is picked once here, so isEditable must already reflect the loaded list,
		// which onViewCreated has set from the arguments.
		setEmptyText(requireActivity().getString(if (isEditable) R.string.studylist_empty_editable else R.string.studylist_empty))
		if (studyListId != -1L) {
			loadTerms()
		}
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
	}
	
	override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
		return object : TermCursorLoader(requireActivity()) {
			/**
			 * refreshProgress is called on the loader thread, and it posts the actual view update
			 * to the UI thread.
			 */
			override fun loadInBackground(): Cursor {
				refreshProgress()
				return App.db.studyListTable.queryTerms(studyListId, false)
			}
		}
	}
	
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.studylist_listdetails, menu)
		val searchItem = menu.findItem(R.id.search)
		val searchView = searchItem.actionView as SearchView
		searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextSubmit(query: String): Boolean {
				return false
			}
			
			override fun onQueryTextChange(newText: String): Boolean {
				filterTerms(newText)
				return false
			}
		})
		// The add-terms action is only offered for user-created lists, matching the check behind
		// the long-press remove menu.
		menu.findItem(R.id.add_terms).isVisible = isEditable
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
	}
	
	override fun onLoaderReset(loader: Loader<Cursor>) {
		if (adapter != null) {
			adapter!!.swapCursor(null)
		}
	}
	
	override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
		// A closed cursor or a missing adapter is ignored rather than swapped in.
		if (data.isClosed || adapter == null) {
			return
		}
		adapter!!.swapCursor(data)
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.add_terms -> {
				showAddWordsDialog()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}
	
	override fun onResume() {
		super.onResume()
		// Rows read the review table while binding, so notifying rebinds the visible rows against
		// the current database state.
		if (adapter != null) {
			adapter!!.notifyDataSetChanged()
		}
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// fix HeaderViewListAdapter exception
		if (listAdapter != null) {
			return
		}
		val headerView = View.inflate(activity, R.layout.list_item_term_header, null)
		listView.addHeaderView(headerView)
		val bundle = arguments
		if (bundle != null) {
			// Bundle.getLong returns 0 for a missing key, so without the argument the id becomes
			// 0, not -1.
			val id = bundle.getLong("studyListId")
			studyListId = id
		}
	}
	
	private fun refreshProgress() {
		// The activity and list are checked again inside the runnable because the fragment can
		// detach between posting and running.
		if (activity == null || studyList == null) {
			return
		}
		val progressView = requireActivity().findViewById<View>(R.id.list_progress) ?: return
		
		requireActivity().runOnUiThread(Runnable {
			val hostActivity = activity
			if (hostActivity == null || studyList == null) {
				return@Runnable
			}
			// Stats are computed on the UI thread inside the runnable and bound into the progress
			// view found in the host activity.
			val stats = App.db.reviewTable().getStats(studyList!!)
			StudyProgressFragment.bindStats(progressView, hostActivity.resources, stats)
		})
	}
	
	@SuppressLint("InflateParams")
	private fun showAddWordsDialog() {
		val activity = requireActivity()
		val dialogView = activity.layoutInflater.inflate(R.layout.study_list_addwords, null)
		val wordsView = dialogView.findViewById<EditText>(R.id.words)
		val importButton = dialogView.findViewById<Button>(R.id.import_file)
		// The import button fills the word field with the contents of a chosen .txt file; the
		// chooser only opens when getUserPermissions returns true.
		importButton.setOnClickListener { v ->
			lifecycleScope.launch {
				if (getUserPermissions(requireActivity() as AppCompatActivity, permissions)) {
					val requiredActivity = requireActivity()
					val chooser = FileChooser(requiredActivity)
					chooser.setExtension("txt")
					chooser.setFileSelectedListener(object : FileChooser.FileSelectedListener {
						override fun fileSelected(file: File) {
							try {
								// A successful read replaces any text already typed; an
								// IOException is logged and shown in an error dialog instead.
								wordsView.setText(readQueryFile(file))
							} catch (e: IOException) {
								FileLogger.instance.logException("SLTermFragment", "addWords", e)
								App.showErrorDialog(requireActivity(), requireActivity().getString(R.string.error_importing) + e.localizedMessage)
							}
							
						}
					})
					chooser.show()
				}
			}
		}
		val dialog = AlertDialog.Builder(requireActivity()).setTitle(R.string.add_words).setView(dialogView).setNegativeButton(R.string.cancel, null).setPositiveButton(
				R.string.ok
		) { dialog, which ->
			val navArgs = SearchTermsFragment.createArguments(studyListId, wordsView.getText().toString())
			findNavController().navigate(R.id.action_studyListTermFragment_to_searchTermsFragment, navArgs)
		}.create()
		dialog.show()
	}
	
	private fun addKanjiInfo(inflater: LayoutInflater, layout: LinearLayout, term: Term) {
		// A term studied in kana only, or one without kanji, uses its reading; an info view is
		// then added only if that text contains kanji, so for example a kana-only study of a kanji
		// word gets none.
		val displayed = if (!term.hasKanji || term.studyOnlyKana) term.reading else term.word
		if (displayed.hasKanji()) {
			val requiredActivity = requireActivity()
			val infoView = KanjiInfoView(requiredActivity, null)
			infoView.setKanji(displayed)
			layout.addView(infoView)
		}
	}
	
	fun filterTerms(search: String) {
		if (adapter != null) {
			// Does nothing until loadTerms has created the adapter.
			adapter!!.getFilter().filter(search)
		}
	}
	
	/**
	 * Binds the adapter and starts the loader on the first call, restarts the loader afterwards.
	 */
	fun loadTerms() {
		if (activity == null) {
			return
		}
		
		// Sets the translation language globally from the list before any query runs, so studyList
		// must be loaded when this is called.
		TranslationRepository.language = studyList!!.lang
		if (adapter == null) {
			val requiredActivity = requireActivity()
			adapter = TermCursorAdapter(requiredActivity)
			listAdapter = adapter
			adapter!!.setFilterQueryProvider(termFilter)
			
			loaderManager.initLoader(0, null, this)
		} else {
			// A restart re-queries, for example after a term is removed, and both the immediate
			// and the posted selection reset the list to the top.
			loaderManager.restartLoader(0, null, this)
			listView.post { listView.setSelection(0) }
			setSelection(0)
		}
	}
	
	/**
	 * ListAdapter used for simple binding between a StudyList/Term Cursor and a TextView.
	 */
	inner class TermCursorAdapter(c: Context) : SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, arrayOf("termid"), intArrayOf(android.R.id.text1), Int.MIN_VALUE /* flags */) {
		private val inflater: LayoutInflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			var conv: View
			if (convertView == null) {
				conv = inflater.inflate(R.layout.list_item_term, parent, false)
			} else {
				conv = convertView
				// Recycled rows are cleared first because addKanjiInfo appends a new view on every
				// bind.
				conv.findViewById<LinearLayout>(R.id.extended_info).removeAllViews()
				conv.findViewById<LinearLayout>(R.id.sentences).removeAllViews()
			}
			val cursor = getCursor()
			if (!cursor.isClosed && cursor.moveToPosition(position)) {
				val term = App.db.termRepository.getTermById(cursor.getLong(cursor.getColumnIndex("termid")))
				if (isEditable) {
					conv.setOnLongClickListener { v ->
						val popup = PopupMenu(activity, v)
						popup.menuInflater.inflate(R.menu.term_listitem_user, popup.menu)
						popup.menu.findItem(R.id.remove_term).setOnMenuItemClickListener(
								object : MenuItem.OnMenuItemClickListener {
									override fun onMenuItemClick(item: MenuItem): Boolean {
										// Removing a term calls loadTerms, which restarts the
										// loader and rebinds the list.
										App.db.studyListTable.removeTerm(studyList!!, term)
										loadTerms()
										return true
									}
								}
						)
						popup.show()
						true
					}
				}
				// A null extra column gives empty study flags.
				val flag = cursor.getString(cursor.getColumnIndex("extra")) ?: ""
				term.studyFlags = flag
				// set views with term data
				val termView = conv.findViewById<TextView>(R.id.term)
				termView.typeface = App.typefaceManager.getTypeface()
				val reading = conv.findViewById<TextView>(R.id.reading)
				val type = conv.findViewById<TextView>(R.id.type)
				val meaning = conv.findViewById<TextView>(R.id.meaning)
				// Specifically handle the case in which the Study Word requires Kana but is
				// displayed in kanji.
				// Also handle the case that no reading is provided
				if (term.studyOnlyKana) { // display ja in kana
					termView.text = term.reading
					reading.text = ""
				} else if (!term.hasKanji || term.reading.isEmpty()) { // Word in kana
					termView.text = term.word
					reading.text = ""
				} else {
					if (term.isUsuallyKana) { // display ja in kana
						termView.text = term.reading
						reading.text = term.word
						reading.setTypeface(null, Typeface.ITALIC)
					} else {
						termView.text = term.word
						reading.text = term.reading
						reading.setTypeface(null, Typeface.NORMAL)
					}
				}
				// The first study type goes in the type field, and meanings skip that type, are
				// numbered and separated by line breaks, with annotations in small superscript.
				type.text = term.getStudyTypes()[0]
				val flags = EnumSet.of(Term.MeaningFlag.INSERT_NUMBERS, Term.MeaningFlag.SKIP_FIRST_TYPE)
				meaning.text = App.toSpanned(term.getStudyMeaningsAsString("<br>", flags, arrayOf(" <small><small><sup>(", ")</sup></small></small>")))
				// Set play button
				val playBtn = conv.findViewById<ImageButton>(R.id.play_term)
				if (App.audio.isEnabled) {
					// The media file is kept in the button tag, where playClickListener reads it
					// back.
					val soundFile = TermRepository.getMediaFile(term)
					if (soundFile != null) {
						playBtn.tag = soundFile
						playBtn.setOnClickListener(playClickListener)
						playBtn.visibility = View.VISIBLE
					} else {
						playBtn.visibility = View.INVISIBLE
						playBtn.setOnClickListener(null)
					}
				}
				// Set "include" switch
				val sw = conv.findViewById<SwitchCompat>(R.id.study_switch)
				// disable this listener since we do not want to trigger changes when changing the checked status
				sw.setOnCheckedChangeListener(null)
				// Checked means the term is not excluded from review.
				sw.isChecked = !App.db.reviewTable().isExcluded(term)
				sw.setOnCheckedChangeListener { buttonView, isChecked ->
					if (isChecked) {
						App.db.reviewTable().include(term)
						App.db.studyListTable.clearTermAdded(studyList!!.id, term.id)
					} else {
						QuestionFactory.skipTerm(studyList!!, term)
						App.db.reviewTable().exclude(term, null)
					}
				}
				
				// Example sentences
				bindSentences(inflater, conv.findViewById<ViewGroup>(R.id.sentences), term)
				
				//Kanji Info View
				addKanjiInfo(inflater, conv.findViewById<LinearLayout>(R.id.extended_info), term)
			}
			return conv
		}
		
		private val playClickListener = View.OnClickListener { v ->
			val soundFile = v.tag as File
			App.audio.play(soundFile, true)
		}
	}
	
	companion object {
		val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
		
		/**
		 * Shared through the companion object; shows one row per sentence found for the term and
		 * hides the layout when there are none.
		 */
		fun bindSentences(inflater: LayoutInflater, sentencesLayout: ViewGroup, term: Term) {
			val sentenceList = App.db.sentenceDao().findSentences(term)
			if (!sentenceList.isEmpty()) {
				sentencesLayout.visibility = View.VISIBLE
				// Clear sentences first
				sentencesLayout.removeAllViews()
				// Create view for each sentence
				for (sentence in sentenceList) {
					val view = inflater.inflate(R.layout.list_item_term_sentence, sentencesLayout, false)
					val nihongoText = view.findViewById<TextView>(R.id.sentence_nihongo)
					val playButton = view.findViewById<ImageButton>(R.id.play_sentence_jp)
					val translationText = view.findViewById<TextView>(R.id.sentence_translation)
					// set Japanese text
					nihongoText.tag = true
					val updateText = {
						val japanese = nihongoText.getTag() as Boolean
						nihongoText.text = if (japanese)
							App.toSpanned(sentence.getJapanese("<b>" + sentence.japaneseTerm + "</b>"))
						else
							App.toSpanned(sentence.getHiragana("<b>" + sentence.hiraganaTerm + "</b>"))
					}
					updateText()
					// set Translation text
					translationText.text = App.toSpanned(sentence.getTranslation("<b>" + sentence.translationTerm + "</b>"))
					// set onClickListeners
					nihongoText.setOnClickListener {
						// Each tap flips the tag and redraws, switching between Japanese and
						// hiragana.
						val japanese = nihongoText.getTag() as Boolean
						nihongoText.tag = !japanese
						updateText()
					}
					// Speaks the sentence without marks in the Japanese locale.
					playButton.setOnClickListener { App.audio.speak(sentence.japaneseNoMarks, Locale.JAPAN) }
					// add sentence view to layout
					sentencesLayout.addView(view)
				}
			} else {
				sentencesLayout.visibility = View.GONE
			}
		}
	}
}
