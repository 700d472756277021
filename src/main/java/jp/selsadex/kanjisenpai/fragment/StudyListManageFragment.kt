/*
 * Manages the user's vocabulary study lists on top of StudyListFragment: it supplies the sorted
 * rows, builds each row's popup menu, and turns menu choices into dialogs that write to
 * App.db.studyListTable. Most write paths end with refreshList() or a snackbar so the screen
 * follows the database. The license header is inflated once in onViewCreated and must exist before
 * getStudyLists runs, because that method updates its two text views. Subscribing and
 * unsubscribing flip the studying flag and log an analytics event keyed by the list's source.
 */
package jp.selsadex.kanjisenpai.fragment

import android.app.Activity
import android.content.DialogInterface
import android.database.sqlite.SQLiteConstraintException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import java.io.File
import java.io.IOException
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.activity.BaseActivity
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.FileChooser
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.db.Clock
import jp.selsadex.kanjisenpai.question.QuestionFactory
import jp.selsadex.kanjisenpai.schedule.ListDownloader
import jp.selsadex.kanjisenpai.util.snackbar

class StudyListManageFragment: StudyListFragment() {
	companion object {
		/**
		 * Collects every list that is available and was not created by the user, and hands them
		 * all to ListDownloader in one call, so user lists are never re-fetched.
		 */
		fun redownloadContent(activity: Activity) {
			FileLogger.instance.logInfo("StudyListManage", "Redownloading content")
			val lists = App.db.studyListTable.allLists
				.filter { l -> l.isAvailable && !l.isUserCreated }
				.toTypedArray()
			ListDownloader.downloadLists(activity, null, *lists)
		}
	}

	private lateinit var licenseCountText: TextView
	private lateinit var licenseExplanationText: TextView

	/**
	 * Ties the first held license to the list by writing its sku. licenses.first() throws on an
	 * empty collection, so this depends on the menu item being hidden when no license is held.
	 */
	private fun assignLicense(list: StudyList) {
		AlertDialog.Builder(requireActivity())
			.setTitle(R.string.are_you_sure)
			.setMessage(R.string.title_assign_license)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok) { _: DialogInterface?,
																				_: Int ->
				list.sku = App.billingRepository.licenses.first()
				App.db.studyListTable.updateList(list)
				refreshList()
				snackbar(getString(R.string.confirm_assign_license))
				FileLogger.instance.logDebug("StudyListManage", "License ${list.sku} assigned to ${list.toString()}")
			}
			.create().show()
	}

	/**
	 * A null list means "create". Only then are the free-tier limit checked and the defaults for a
	 * user list filled in. An existing list is edited in place.
	 */
	private fun showListDialog(list: StudyList?) {
		val view = layoutInflater.inflate(R.layout.study_list_info, null)
		val studyList = list ?: StudyList("", false)

		if (list == null) {
			// A non-premium user who already has one user-created list is stopped here. The
			// premium dialog is shown and no list is built.
			if (!App.billingRepository.isPremium() && App.db.studyListTable
					.userCreatedLists.isNotEmpty()) {
				App.showPremiumDialog(requireActivity(),
					String.format(getString(R.string.free_users_lists), 1))
				return
			}

			studyList.version = 0
			studyList.sku = "USER"
			studyList.lang = App.mainLanguage
			// The source name embeds Clock.now(), so two lists created at different moments get
			// different sources.
			studyList.source = "USER_" + Clock.now() + ".ks"
		}

		// setup text view
		val studyListDescView = view.findViewById<TextView>(R.id.studylist_description)
		studyListDescView.text = studyList.description

		AlertDialog.Builder(requireActivity())
			.setTitle(R.string.create_list)
			.setView(view)
			.setMessage(R.string.studylist_name)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
				val newName = studyListDescView.text.toString().trim { it <= ' ' }
				if (newName.isEmpty()) {
					App.showErrorDialog(requireActivity(), getString(R.string.error_studylist_name_empty))
					return@setPositiveButton
				}

				// The check is case-sensitive, so "jlpt list" is accepted while "My JLPT" is
				// rejected.
				if (newName.contains("JLPT")) {
					App.showErrorDialog(requireActivity(), getString(R.string.error_studylist_name_reserved))
					return@setPositiveButton
				}

				// save
				studyList.version = studyList.version + 1
				studyList.description = newName

				try {
					if (list == null) {
						App.db.studyListTable.insertList(studyList)
					} else {
						App.db.studyListTable.updateList(studyList)
					}
				} catch (e: SQLiteConstraintException) {
					App.showErrorDialog(requireActivity(), getString(R.string.error_studylist_already_exists))
				}
				refreshList()
			}
			.create().show()
	}

	/**
	 * Nothing is written until the user picks a file. The export runs inside the chooser's
	 * callback, and write failures show the file path and the exception message.
	 */
	private fun exportList(list: StudyList) {
		val fileChooser = FileChooser(requireActivity())
		fileChooser.setExtension("txt")
		fileChooser.setShowHidden(true)
		fileChooser.setFileSelectedListener(object: FileChooser.FileSelectedListener {
			override fun fileSelected(file: File) {
				try {
					App.db.studyListTable.exportWords(list, file)
					this@StudyListManageFragment.snackbar(R.string.list_exported_ok)
				} catch (e: IOException) {
					App.showErrorDialog(activity!!, String.format(getString(R.string.error_writing_to_file), file.toString(), e.localizedMessage))
				}
			}
		})
		fileChooser.show()
	}

	private fun deleteList(list: StudyList) {
		AlertDialog.Builder(requireActivity())
			.setTitle(R.string.remove_list)
			.setMessage(R.string.are_you_sure)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->

				App.db.studyListTable.removeList(list)
				snackbar(R.string.study_list_deleted)
				refreshList()
			}
			.create().show()
	}

	private fun subscribeList(list: StudyList) {
		App.db.studyListTable.setStudying(list, true)
		FileLogger.instance.logInfo("StudyListManage", "Subscribe to ${list.toString()}")

		val params = Bundle()
		params.putString("list", list.source)
		(activity as BaseActivity).firebaseAnalytics.logEvent("subscribe", params)

		snackbar(R.string.subscribed_list)
	}

	private fun unsubscribeList(list: StudyList) {
		App.db.studyListTable.setStudying(list, false)
		FileLogger.instance.logInfo("StudyListManage", "Unsubscribe to ${list.toString()}")
		val params = Bundle()
		params.putString("list", list.source)
		(activity as BaseActivity).firebaseAnalytics.logEvent("unsubscribe", params)

		snackbar(R.string.unsubscribed_list)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Without this call the fragment's options menu would not be created, and its items would
		// not reach onOptionsItemSelected.
		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.studylist_download, menu)
	}

	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? =
		inflater.inflate(R.layout.fragment_listmanage, container, false)

	/**
	 * Returns true for the three items handled here. Any other item goes to the superclass.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.menu_create_list -> {
				showListDialog(null)
			}
			R.id.menu_download -> {
				Navigation.findNavController(requireActivity(),
					R.id.nav_host_fragment).navigate(R.id.studyListDownloadFragment)
			}
			R.id.menu_redownload -> {
				redownloadContent(requireActivity())
			}
			else -> {
				return super.onOptionsItemSelected(item)
			}
		}

		return true
	}

	override fun onResume() {
		super.onResume()
		App.showHelpTip(requireActivity(), R.string.activity_subscribe_help)
	}

	/**
	 * The early return keeps a repeated view setup from adding a second header and rebinding the
	 * license views.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Check if view has been configured already.
		if (listView.headerViewsCount > 0) return

		// configure list header
		val header = View.inflate(activity, R.layout.fragment_studylist_manage_header, null)
		licenseCountText = header.findViewById(R.id.licenseCountText)
		licenseExplanationText = header.findViewById(R.id.licenseExplanation)
		listView.addHeaderView(header)

		(activity as MainActivity).showStudyListUpdateDialog()
	}

	/**
	 * Also refreshes the header as a side effect. With 0 licenses both texts are hidden. With 2,
	 * the plural string is formatted with 2 and both texts are shown. Only VOCABULARY lists are
	 * returned, ordered by description.
	 */
	override fun getStudyLists(): List<StudyList> {
		val licenseCount = App.billingRepository.licenses.size
		licenseCountText.visibility = if (licenseCount > 0) View.VISIBLE else View.GONE
		licenseCountText.text = requireActivity().resources.getQuantityString(
			R.plurals.thereAreLicenses, licenseCount, licenseCount)

		licenseExplanationText.visibility = if (licenseCount > 0) View.VISIBLE else View.GONE

		return App.db.studyListTable.allLists
			.filter { list -> list.type == StudyList.Type.VOCABULARY }
			.sortedWith(Comparator { lhs: StudyList, rhs: StudyList ->
				compareValues(lhs.description, rhs.description)
			})
	}

	override fun isMenuEnabled(studyList: StudyList): Boolean {
		return true
	}

	/**
	 * In a layout with a details pane, the existing term fragment is pointed at the new id and
	 * reloaded in place. Otherwise the app navigates to the term screen with the id as an
	 * argument.
	 */
	override fun onStudyListSelected(studyList: StudyList) {
		val fragment = childFragmentManager.findFragmentById(R.id.details) as StudyListTermFragment?

		// navigate to term fragment
		if (fragment == null) {
			val args = bundleOf("studyListId" to studyList.id)
			findNavController().navigate(R.id.studyListTermFragment, args)
		} else {
			fragment.studyListId = studyList.id
			fragment.loadTerms()
		}
	}

	override fun onStudyingChanged(studyList: StudyList, isStudying: Boolean) {
		if (isStudying) {
			subscribeList(studyList)
		} else {
			unsubscribeList(studyList)
		}
	}

	override fun onBuyClicked(studyList: StudyList) {

	}

	override fun shouldShowBuyButton(studyList: StudyList, btnBuy: Button): Boolean = false

	/**
	 * This matches the condition in createMenu that inflates the basic item menu. A checkbox and
	 * that menu appear together for lists with items, or for lists the user created.
	 */
	override fun shouldShowCheckbox(studyList: StudyList): Boolean {
		return studyList.itemCount > 0 || studyList.isUserCreated
	}

	/**
	 * Menus are layered: the base item menu goes to lists with items or user lists, and an extra
	 * menu goes to user lists. findItem returns null for items whose menu was not inflated, so
	 * each binding uses a safe call.
	 */
	override fun createMenu(studyList: StudyList, v: View): PopupMenu {
		// configure popup menu
		val menu = PopupMenu(activity, v)
		val inflater = menu.menuInflater

		if (studyList.itemCount > 0 || studyList.isUserCreated) {
			inflater.inflate(R.menu.studylist_listitem, menu.menu)
		}

		if (studyList.isUserCreated) {
			inflater.inflate(R.menu.studylist_listitem_user, menu.menu)
		}

		// edit action
		var item = menu.menu.findItem(R.id.menu_list_edit)
		item?.setOnMenuItemClickListener {
			showListDialog(studyList)
			true
		}
		// remove action
		item = menu.menu.findItem(R.id.menu_list_remove)
		item?.setOnMenuItemClickListener {
			deleteList(studyList)
			true
		}
		// export action
		item = menu.menu.findItem(R.id.menu_list_export)
		item?.setOnMenuItemClickListener {
			exportList(studyList)
			true
		}
		// assign license
		item = menu.menu.findItem(R.id.menu_list_assign_license)
		item?.setOnMenuItemClickListener {
			assignLicense(studyList)
			true
		}
		// The item is shown only for non-premium lists, and only while at least one license is
		// held.
		item?.isVisible = !studyList.isPremium && App.billingRepository.licenses.isNotEmpty()
		// configure study list
		item = menu.menu.findItem(R.id.menu_list_configure)
		item?.setOnMenuItemClickListener {
			// checked is decoded from studyAspects and indexed in step with aspects. The dialog
			// toggles entries of this array in place.
			val aspects = QuestionFactory.aspects

			val options = Array(aspects.size) { "" }
			val checked = QuestionFactory.decodeAspects(studyList.studyAspects)
			aspects.indices.forEach {
				val aspect = aspects[it]
				// Each option label comes from the aspect's titleResId, a string
				// resource id, so options[i] lines up with checked[i] by index.
				options[it] = requireContext().resources.getText(aspect.titleResId)
					.toString()
			}
			// OK encodes the toggled array back into studyAspects and saves it. Cancel leaves
			// studyList untouched, so the toggles are discarded.
			AlertDialog.Builder(requireActivity())
				.setTitle(R.string.pref_study_aspects)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok) { _, _ ->
					studyList.studyAspects =
						QuestionFactory.encodeAspects(checked)
					App.db.studyListTable.updateList(studyList)
				}
				.setMultiChoiceItems(options, checked) { _, i, isChecked: Boolean -> checked[i] = isChecked }
				.create()
				.show()

			// Returning true marks the click as consumed.
			true
		}

		return menu
	}
}
