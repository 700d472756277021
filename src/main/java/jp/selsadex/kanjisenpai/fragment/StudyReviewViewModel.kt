/*
 * Exposes study history as LiveData paged lists, loaded from the database in pages of 20; the list
 * is built once for each ViewModel and reused across configuration changes.
 */
package jp.selsadex.kanjisenpai.fragment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.app.App

/** Study history. */
class StudyReviewViewModel(application: Application) : AndroidViewModel(application) {
    val studyReviews: LiveData<PagedList<StudyReview>> =
        LivePagedListBuilder(App.instance.dataBase.studyReviewDao().get(), /* page size */ 20).build()
}
