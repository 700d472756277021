/*
 * Lists the study lists the user can buy, download or update, and acts on the user's choice.
 * getStudyLists merges the available lists with the installed table and hides some of them, and it
 * also updates the header's update count and button. That header is built in onViewCreated, so
 * getStudyLists must not run before it. Selecting a row either starts a purchase through viewModel
 * or downloads through ListDownloader, which refreshes the list when loading finishes. Purchase
 * results arrive through an observed state, are shown once in a Snackbar, and are then cleared.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import java.util.LinkedList
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.canDownload
import jp.selsadex.kanjisenpai.db.StudyListLoader
import jp.selsadex.kanjisenpai.db.StudyListTable
import jp.selsadex.kanjisenpai.schedule.ListDownloader
import jp.selsadex.kanjisenpai.schedule.LoadListContentTask

class StudyListDownloadFragment : StudyListFragment() {

    private lateinit var updateAllButton: Button
    private lateinit var updateCountText: TextView

    /**
     * Orders lists by lang first and by description only when lang is equal; for example, two
     * lists with the same lang are ordered by their descriptions.
     */
    private object StudyListComparator: Comparator<StudyList> {
        override fun compare(list1: StudyList, list2: StudyList): Int {
            val langComp = list1.lang.compareTo(list2.lang)
            return if (langComp == 0) list1.description.compareTo(list2.description) else langComp
        }
    }

    private val comparator: Comparator<StudyList> = StudyListComparator

    private fun purchaseList(studyList: StudyList) {
        viewModel.purchase(requireActivity(), studyList.sku)
    }

    /**
     * All the given lists go to a single downloadLists call, and the list is refreshed whether or
     * not loading succeeded.
     */
    private fun downloadList(vararg studyList: StudyList) {
        ListDownloader.downloadLists(requireActivity(), object : LoadListContentTask.LoadCompleteListener {
            override fun onLoadFinished(loadListContentTask: LoadListContentTask, loaded: Boolean) {
                refreshList()
            }
        }, *studyList)
    }

    private fun downloadAvailableLists() {
        // Collects the same isAvailable lists that getStudyLists counts for the header.
        val toDownload = getStudyLists().filter { it.isAvailable }.toTypedArray()
        downloadList(*toDownload)
    }

    override fun onResume() {
        super.onResume()
        viewModel.restorePurchases()
        App.showHelpTip(requireActivity(), R.string.activity_download_help)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When an adapter already exists, setup is skipped, so the header and the purchase
        // observer are not added a second time.
        if (listAdapter != null)
            return

        val header = View.inflate(activity, R.layout.fragment_studylist_download_header, null)

        updateAllButton = header.findViewById(R.id.updateAllButton)
        updateCountText = header.findViewById(R.id.updateCountText)
        updateAllButton.setOnClickListener {
            downloadAvailableLists()
        }

        listView.addHeaderView(header)

        viewModel.purchaseState.observe(viewLifecycleOwner, { result ->
            if (result != null) {
                Snackbar.make(view, result.resId, Snackbar.LENGTH_LONG).apply {
                    // The Download action is offered only after a successful purchase of a list
                    // that canDownload allows.
                    if (result.success && result.studyList != null && result.studyList.canDownload()) {
                        setAction(R.string.download, {
                            downloadList(result.studyList)
                        })
                    }
                }.show()
                // Clearing the state keeps the same result from showing again the next time the
                // observer fires.
                viewModel.clearPurchaseState()
            }
        })
    }

    override fun getStudyLists(): List<StudyList> {
        val loader = StudyListLoader
        val availableStudyLists = loader.getAvailableStudyLists()

        StudyListTable.sort(availableStudyLists)

        val installedLists = App.db.studyListTable.allLists

        val result = LinkedList<StudyList>()

        var updatesCount = 0
        availableStudyLists.forEach {
            // The match relies on StudyList equality; a hit supplies the installed version and id.
            val idx = installedLists.indexOf(it)
            val installedList = if (idx >= 0) installedLists[idx] else null
            val isInstalled = installedList != null
            // Skip lists that are already installed at the same or a newer version
            if (isInstalled && installedList!!.version >= it.version) {
                return@forEach
            }

            // License lists whose sku is already owned are hidden, whatever their version.
            if (it.type == StudyList.Type.LICENSE && viewModel.isSkuOwned(it.sku)) {
                return@forEach
            }

            // Uninstalled lists appear only for the main language or the "*" language, but
            // installed lists with an older version appear in any language.
            if (!isInstalled && it.lang != App.mainLanguage && it.lang != "*") {
                return@forEach
            }

            // Takes the installed row's id, or 0 when the list is not installed.
            it.id = installedList?.id ?: 0

            result.add(it)

            if (it.isAvailable) updatesCount++
        }

        if (updatesCount > 0) {
            updateAllButton.visibility = View.VISIBLE
            updateCountText.visibility = View.VISIBLE
            updateCountText.text = String.format(resources.getString(R.string.thereAreUpdatedLists), updatesCount)
        } else {
            updateAllButton.visibility = View.GONE
            updateCountText.visibility = View.GONE
        }

        // The final order comes from comparator, so StudyListTable.sort only sets the order of the
        // loop above.
        return result.sortedWith(comparator)
    }

    override fun onStudyListSelected(studyList: StudyList) {
        onBuyClicked(studyList)
    }

    override fun onBuyClicked(studyList: StudyList) {
        // Premium lists whose sku is not owned go to purchase, and every other list is downloaded
        // at once.
        if (studyList.isPremium && !viewModel.isSkuOwned(studyList.sku)) {
            purchaseList(studyList)
        } else {
            downloadList(studyList)
        }
    }

    override fun createMenu(tag: StudyList, v: View): PopupMenu? {
        return null
    }

    override fun isMenuEnabled(studyList: StudyList): Boolean {
        return false
    }

    override fun shouldShowCheckbox(studyList: StudyList): Boolean {
        return false
    }

    override fun onStudyingChanged(studyList: StudyList, isStudying: Boolean) {
    }

    /**
     * Always returns true and only picks the label: a price for premium lists that are not owned,
     * Update for isAvailable lists, and otherwise download or free download.
     */
    override fun shouldShowBuyButton(studyList: StudyList, button: Button): Boolean {
        button.isEnabled = true

        if (studyList.isPremium && !viewModel.isSkuOwned(studyList.sku)) {
            button.text = String.format(resources.getString(R.string.buy_list), studyList.price)
            return true
        }

        if (studyList.isAvailable) {
            button.setText(R.string.update)
            return true
        }

        button.setText(if (studyList.isPremium) R.string.download else R.string.free_download)
        return true
    }
}
