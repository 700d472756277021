/*
 * Checks that purging reviews and resetting progress change the database as their return values
 * report. The test builds three terms: one in a studied list, one in a list not studied, and one
 * in no list. It gives every term an "m" review and the studied term an "sw" review too. The
 * companion helpers create and save each record through `App.db`, and `freshDatabase` starts each
 * test on an empty database.
 */
package jp.selsadex.kanjisenpai.schedule

import java.util.Date
import jp.selsadex.kanjisenpai.ListTerm
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.fragment.freshDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurgeReviewsTest {
    @Before
    fun openFreshDatabase() = freshDatabase()

    @Test
    fun purgeAndResetChangeTheDatabaseAsTheyReport() {
        val studied = term("本", "ほん")
        val other = term("水", "みず")
        val orphan = term("火", "ひ")
        list("a.ks", true, studied)
        list("b.ks", false, other)
        for (t in listOf(studied, other, orphan)) review(t, "m", Date())
        review(studied, "sw", Date())
        fun aspects(t: Term) = App.instance.dataBase.studyReviewDao().getReviewsForTerm(t.id).map { it.aspect }

        // the reviews of words in no studied list and the sentence review of a word without
        // sentences go; the word of the list not studied is no longer added
        assertEquals(PurgeReviewsResult(3, 1), App.db.purgeReviews())
        // After the purge, only the studied term keeps a review, and only its "m" one.
        assertEquals(listOf(listOf("m"), listOf(), listOf()), listOf(studied, other, orphan).map { aspects(it) })
        // The reset reports one review, and that review is gone afterwards; the studied list is
        // also left with no terms.
        assertEquals(1, resetProgress(App.db))
        assertEquals(listOf<String>(), aspects(studied))
        assertEquals(0, App.db.studyListTable.getTermCount(App.db.studyListTable.getListBySource("a.ks")!!))
    }

    companion object {
        fun term(word: String, reading: String) =
            Term(0, 0, word, reading, arrayOf("book"), arrayOf("n"), true).also { App.db.termRepository.addTerm(it) }

        /**
         * Terms are saved only after `insertList`, and each `ListTerm` uses the list's id as it
         * stands after that call.
         */
        fun list(source: String, studying: Boolean, vararg terms: Term) = StudyList(source, studying).also { list ->
            list.source = source
            App.db.studyListTable.insertList(list)
            for (t in terms) App.db.studyListTable.saveTerm(ListTerm(list.id, t.id, 1, null))
        }

        /**
         * Every review built here has an ease of 2.5, all-zero answer counts, and all four dates
         * at the epoch; only the term, aspect, next date and phase vary.
         */
        fun review(term: Term, aspect: String, next: Date, phase: Review.Phase = Review.Phase.REVIEW) =
            StudyReview(term.id, aspect, phase, arrayOf(Date(0), Date(0), Date(0), Date(0)), 86_400,
                arrayOf(0, 0, 0, 0), 0, 2.5f, 0, next, null).also { App.db.reviewTable().saveReview(it) }

    }
}
