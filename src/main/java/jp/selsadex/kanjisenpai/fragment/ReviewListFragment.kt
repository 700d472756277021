/*
 * Shows the user's study reviews as a paged, swipe-to-delete list, with menu actions to purge
 * reviews, reset progress or open the reschedule screen. The view model's review list flows
 * through an observer in onCreateView into ReviewAdapter, which also switches between the list and
 * the empty-state text. Swiping a row reaches the adapter's onItemDismiss, which deletes the
 * review at once and offers an undo snackbar. Each menu action runs as a coroutine: confirm, run
 * the long task, show a result snackbar, then refresh, which invalidates the paged data so the
 * list reloads.
 */
package jp.selsadex.kanjisenpai.fragment

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.db.loadTerm
import jp.selsadex.kanjisenpai.question.AudioMeaningChallenge
import jp.selsadex.kanjisenpai.question.KanjiWriteQuestion
import jp.selsadex.kanjisenpai.question.MeaningChallenge
import jp.selsadex.kanjisenpai.question.QuestionFactory
import jp.selsadex.kanjisenpai.question.QuestionFactory.AspectType
import jp.selsadex.kanjisenpai.question.ReadingQuestion
import jp.selsadex.kanjisenpai.question.SentenceWritingQuestion
import jp.selsadex.kanjisenpai.question.WritingChallenge
import jp.selsadex.kanjisenpai.schedule.purgeReviews
import jp.selsadex.kanjisenpai.schedule.resetProgress
import jp.selsadex.kanjisenpai.schedule.runLongTaskFromFragment
import jp.selsadex.kanjisenpai.util.showFragmentConfirmDialog
import jp.selsadex.kanjisenpai.util.snackbar
import jp.selsadex.kanjisenpai.view.ItemTouchHelperCallback as SwipeCallback
import jp.selsadex.kanjisenpai.view.ItemTouchAdapter as SwipeableAdapter
import jp.selsadex.kanjisenpai.view.ItemTouchHelperViewHolder as SwipeableHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Fragment listing study reviews, with options to delete, purge, reset and reschedule them.
 */
class ReviewListFragment : Fragment() {

    /**
     * Scoped to this fragment; its studyReviews LiveData holds the paged list whose data source
     * refresh invalidates.
     */
    private val viewModel: StudyReviewViewModel by viewModels()

    /**
     * Without setHasOptionsMenu the fragment's menu callbacks below are not called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.studylist_reviews, menu)
    }


    /**
     * Assigned in onCreateView, so onViewCreated, refresh and the observer can rely on it: the
     * fragment lifecycle runs onCreateView before all of them.
     */
    private lateinit var adapter: ReviewAdapter

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        adapter = ReviewAdapter()

        // Tied to viewLifecycleOwner, so callbacks come only while the view exists and is started,
        // which is why requireView is safe here.
        viewModel.studyReviews.observe(viewLifecycleOwner, {
            // The adapter diffs the new list against the old one using diffCallback and animates
            // only the changes.
            adapter.submitList(it)

            // For an empty list the recycler becomes INVISIBLE and no_reviews VISIBLE; INVISIBLE
            // keeps the recycler's layout space.
            val hasReviews = it.size != 0

            requireView().findViewById<RecyclerView>(R.id.reviews_recycler).visibility =
                if (hasReviews) View.VISIBLE else View.INVISIBLE

            requireView().findViewById<TextView>(R.id.no_reviews).visibility =
                if (hasReviews) View.INVISIBLE else View.VISIBLE
        })

        return inflater.inflate(R.layout.fragment_reviewlist, container, false)
    }

    @SuppressLint("SwitchIntDef")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items return true; any other id falls through to the superclass.
        when (item.itemId) {
            R.id.menu_purge_reviews -> {
                purgeReviews()
                return true
            }
            R.id.menu_reset_progress -> {
                resetProgress()
                return true
            }
            R.id.menu_reschedule_reviews -> {
                // No refresh is needed here: when this fragment resumes after the user comes back,
                // onResume reloads the list.
                findNavController().navigate(R.id.rescheduleFragment)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads on every resume, so changes made on other screens appear here.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val reviewsRecycler: RecyclerView = view.findViewById(R.id.reviews_recycler)

        reviewsRecycler.layoutManager = LinearLayoutManager(App.instance)
        reviewsRecycler.itemAnimator = DefaultItemAnimator()
        reviewsRecycler.adapter = adapter

        // The callback is built around the adapter, which implements the swipe interface; a swipe
        // therefore ends in ReviewAdapter.onItemDismiss.
        val swipeCallback = SwipeCallback(adapter)
        val touchHelper = ItemTouchHelper(swipeCallback)

        touchHelper.attachToRecyclerView(reviewsRecycler)
    }


    private fun refresh() {
        reloadReviews()
    }

    /**
     * Invalidates the current data source and notifies the adapter.
     */
    private fun reloadReviews() {
        // Invalidating ends the current PagedList's data source so a fresh list can be loaded and
        // reach the observer; if nothing has loaded yet the safe calls skip this.
        viewModel.studyReviews.value?.dataSource?.invalidate()
        adapter.notifyDataSetChanged()
    }


    /**
     * Suspends at the confirm dialog; declining returns with nothing changed. The task result
     * supplies two counts, removed and cleared reviews, which are formatted into purged_reviews
     * before the list is refreshed.
     */
    private fun purgeReviews(): Job = lifecycleScope.launch {
        val agree = showFragmentConfirmDialog(
            R.string.purge_reviews_are_you_sure,
            R.string.purge_reviews_not_in_studying_lists
        )
        if (!agree)
            return@launch

        val purgingProgressText = getString(R.string.purging_reviews_text)

        val result = runLongTaskFromFragment(
            this@ReviewListFragment,
            R.string.purging_reviews,
            purgingProgressText
        ) {
            App.db.purgeReviews()
        }

        val resultText = getString(R.string.purged_reviews,
            result.removedReviewCount,
            result.clearedReviewsCount
        )

        snackbar(resultText)
        refresh()
    }


    /**
     * Same confirm, task, snackbar and refresh sequence as purgeReviews; the task's return value
     * is the number of terms shown in the result text.
     */
    private fun resetProgress(): Job = lifecycleScope.launch {
        val agree = showFragmentConfirmDialog(
            R.string.reset_progress_are_you_sure,
            R.string.reset_progress
        )
        if (!agree)
            return@launch

        val resettingText = getString(R.string.resetting_progress_text)

        val numTerms = runLongTaskFromFragment(
            this@ReviewListFragment,
            R.string.resetting_progress,
            resettingText
        ) {
            // This is the imported top-level resetProgress taking the database, not this
            // parameterless member, so there is no recursion.
            resetProgress(App.db)
        }

        val finishedText = getString(R.string.reset_progress_result, numTerms)
        snackbar(finishedText)
        refresh()
    }


    /**
     * Paged adapter whose item identity and content checks come from the companion's diffCallback;
     * implementing the swipe adapter interface gives it the dismiss hook.
     */
    class ReviewAdapter
    :
        PagedListAdapter<StudyReview, ReviewAdapter.ReviewViewHolder>(diffCallback),
        SwipeableAdapter
    {
        // Short date and short time in the device's default locale, used for the next review date.
        private val dateFormat =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())

        // Captured once when the adapter is built, so the overdue and upcoming colours compare
        // against that moment, not the time of each bind.
        private val now = Date()

        override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
            // getItem can return null for a placeholder row; bind then stores null and leaves the
            // views as they were.
            holder.bind(getItem(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
            return ReviewViewHolder(parent)
        }


        // Placeholder rows carry no review, so nothing happens for them.
        override fun onItemDismiss(item: RecyclerView.ViewHolder) {
            val holder: ReviewViewHolder = item as ReviewViewHolder
            val review = holder.review

            if (review != null) {
                // The snackbar is shown before the delete on the next lines runs. The undo action
                // re-inserts the same captured object after setting its id to 0; deleteById has
                // already read the original id by then.
                Snackbar.make(item.itemView, R.string.review_deleted, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.undo) {
                        review.id = 0
                        App.instance.dataBase.studyReviewDao().insertReview(review)
                        FileLogger.instance.logInfo(TAG, "User undo deleted studyReview $review")
                    }
                    .show()

                App.instance.dataBase.studyReviewDao().deleteById(review.id)
                FileLogger.instance.logInfo(TAG, "User deleted studyReview $review")
            }
        }

        // Empty because moving rows is not supported; only swipe-to-dismiss is used.
        override fun onItemMove(from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder) {}


        /**
         * Holds the views of a single review item.
         */
        inner class ReviewViewHolder(parent: ViewGroup)
        :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_review, parent, false)
            ),
            SwipeableHolder
        {
            // Set only by bind and read by onItemDismiss to know which review a swiped row shows.
            var review: StudyReview? = null
                private set

            private val term: TextView = itemView.findViewById(R.id.term)
            private val reading: TextView = itemView.findViewById(R.id.reading)
            private val type: TextView = itemView.findViewById(R.id.type)
            private val aspect: TextView = itemView.findViewById(R.id.aspect)
            private val aspectExtra: TextView = itemView.findViewById(R.id.aspect_extra)
            private val reviewDate: TextView = itemView.findViewById(R.id.review_date)
            private val dueSemaphor: ImageView = itemView.findViewById(R.id.due_semaphor)
            private val aspectIcon: TextView = itemView.findViewById(R.id.aspect_icon)


            // Loads the term on demand when the review does not carry it yet; the !! assumes
            // loadTerm fills it.
            fun bind(studyReview: StudyReview?) {
                review = studyReview

                if (studyReview != null) {
                    if (studyReview.term == null)
                        studyReview.loadTerm()
                    val studyTerm = studyReview.term!!

                    term.text = studyTerm.word
                    reading.text = studyTerm.reading
                    term.typeface = App.typefaceManager.getTypeface()

                    // The reading is shown only for terms not studied as kana only, that contain
                    // kanji and have a non-empty reading. Example: a kanji word usually written in
                    // kana gets an italic reading. The typeface is set in both branches because
                    // recycled holders keep the previous row's style.
                    if (studyTerm.studyOnlyKana) {
                        reading.text = ""
                    }
                    else if (studyTerm.hasKanji && studyTerm.reading.isNotEmpty()) {
                        if (studyTerm.isUsuallyKana) {
                            reading.setTypeface(null, Typeface.ITALIC)
                        }
                        else {
                            reading.setTypeface(null, Typeface.NORMAL)
                        }
                    }
                    else {
                        reading.text = ""
                    }

                    // Shows only the first study type, so the term must have at least one.
                    type.text = studyTerm.getStudyTypes()[0]
                    // getValue throws if the review's aspect is no longer among the aspects, so
                    // every stored aspect must stay registered.
                    aspect.setText(QuestionFactory.aspectMap.getValue(studyReview.aspect).titleResId)

                    aspectIcon.typeface = App.typefaceManager.getTypeface("Glyphs")

                    // Exhaustive over all four phases, so adding a phase makes this fail to
                    // compile until a label is chosen.
                    aspectExtra.setText(when(studyReview.phase) {
                        Review.Phase.NEW -> R.string.term_new
                        Review.Phase.LEARNING -> R.string.learning
                        Review.Phase.REVIEW -> R.string.reviewing
                        Review.Phase.SKIP -> R.string.skipping
                    })

                    // Each branch compares the review's aspect string with the label found at the
                    // enum's ordinal, so the aspects list must stay in AspectType order. Unmatched
                    // aspects get no icon.
                    val icon = when(studyReview.aspect) {
                        QuestionFactory.aspects[AspectType.WRITE_WORD.ordinal].label -> "\uf1b8"
                        QuestionFactory.aspects[AspectType.MEANING.ordinal].label -> "\uf338"
                        QuestionFactory.aspects[AspectType.WRITING.ordinal].label -> "\uf119"
                        QuestionFactory.aspects[AspectType.READING.ordinal].label -> "\uf64f"
                        QuestionFactory.aspects[AspectType.MEANING_AUDIO.ordinal].label -> "\uf0e3"
                        QuestionFactory.aspects[AspectType.SENTENCE_WRITE_WORD.ordinal].label -> "\uf785"
                        else -> ""
                    }
                    aspectIcon.text = icon

                    // Both meaning aspects share the Meaning colour; any unmatched aspect gets
                    // AliceBlue.
                    val bgColorId = when(studyReview.aspect) {
                        QuestionFactory.aspects[AspectType.WRITE_WORD.ordinal].label -> R.color.WriteWord
                        QuestionFactory.aspects[AspectType.MEANING.ordinal].label -> R.color.Meaning
                        QuestionFactory.aspects[AspectType.WRITING.ordinal].label -> R.color.Writing
                        QuestionFactory.aspects[AspectType.READING.ordinal].label -> R.color.Reading
                        QuestionFactory.aspects[AspectType.MEANING_AUDIO.ordinal].label -> R.color.Meaning
                        QuestionFactory.aspects[AspectType.SENTENCE_WRITE_WORD.ordinal].label -> R.color.Sentence
                        else -> R.color.AliceBlue
                    }
                    aspectIcon.setBackgroundResource(bgColorId)

                    // Reviews without a next date show an empty date.
                    reviewDate.text = studyReview.nextDate?.let { dateFormat.format(it) } ?: ""

                    val due = studyReview.nextDate
                    // Reviews without a date and skipped reviews are black. Otherwise today is
                    // checked first, so a review due earlier today shows green rather than
                    // overdue; a date before the captured now shows orange-red, a later one light
                    // blue. Example: due yesterday gives OrangeRed, due tomorrow gives LightBlue.
                    val dueColorId =
                        if (due == null || studyReview.phase == Review.Phase.SKIP) {
                            R.color.Black
                        }
                        else {
                            when {
                                DateUtils.isToday(due.time) -> R.color.Green
                                due.before(now) -> R.color.OrangeRed
                                due.after(now) -> R.color.LightBlue
                                else -> R.color.Chartreuse
                            }
                        }

                    dueSemaphor.setImageResource(dueColorId)
                }
            }


            // Swiping gives the holder no visual change on selection or release.
            override fun onItemSelected() {
            }

            override fun onItemClear() {
            }
        }



        @SuppressLint("ConstantLocale")
        companion object {
            private val TAG = ReviewAdapter::class.java.simpleName

            /**
             * Rows are matched by database id; contents are compared with StudyReview's equals to
             * decide whether a matched row must be rebound.
             */
            private val diffCallback = object : DiffUtil.ItemCallback<StudyReview>() {
                override fun areItemsTheSame(old: StudyReview, new: StudyReview): Boolean {
                    return old.id == new.id
                }

                override fun areContentsTheSame(old: StudyReview, new: StudyReview): Boolean {
                    return old == new
                }
            }
        }
    }
}
