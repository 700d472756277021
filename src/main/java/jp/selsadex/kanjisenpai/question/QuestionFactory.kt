/*
 * Schedules study questions by keeping an in-memory queue of due reviews loaded from the review
 * table, handing them out through nextQuestion, and creating reviews for new terms pulled from a
 * term source. nextQuestion refills the queue and skips the last five terms shown. It then adds
 * any missing aspect reviews for the chosen term and wraps the review in a prompt with a remark
 * for its phase. Which aspects are studied depends on preferences, on each study list's aspect
 * string (decodeAspects/encodeAspects), and on a fallback that enables every aspect after repeated
 * empty terms.
 */
package jp.selsadex.kanjisenpai.question

import android.widget.TextView
import androidx.preference.PreferenceManager
import java.util.LinkedList
import java.util.Random
import java.util.TreeSet
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.action.RemarkAction
import jp.selsadex.kanjisenpai.db.FifoTermSource
import jp.selsadex.kanjisenpai.db.StudyTermSource
import jp.selsadex.kanjisenpai.db.TermSource

// todo: options for allowing kanji/rare kanji only vs. words
// todo: option to shuffle allowed prompt types with multiple prompt types

class QuestionFactory(private val infoPanel: TextView) {
	private var allAspectsEnabled = false // set to true if bad aspect bits are detected

	/**
	 * Reviews cached in memory, kept in StudyReview's own ordering; nextQuestion reloads it from
	 * the database whenever it holds fewer than 60 entries.
	 */
	private var reviewQueue = TreeSet<StudyReview>()

	/**
	 * Set by addQuestionsForTerm when an aspect allows a term but its matches check fails; while
	 * firstTermPending is true, nextQuestion returns a NoLicenseChallenge for this term instead of
	 * a normal prompt.
	 */
	private var forcedTerm: Term? = null

	/**
	 * Terms of the last five questions, oldest first; pollUnseenReview passes over reviews for
	 * these terms.
	 */
	private val lastSeen = LinkedList<Term>()
	private var studyAll = true
	private var cacheEnabled = true
	private val enabledAspects = LinkedList<AspectType>()
	private val enabledAspectNames = LinkedList<String>()
	/**
	 * Chosen once at construction from the schedule preference, so changing that preference only
	 * affects factories built afterwards.
	 */
	private val termSource = newTermSource()
	/**
	 * Cleared when the first NoLicenseChallenge is returned, so that challenge appears at most
	 * once per factory.
	 */
	private var firstTermPending = true


	/**
	 * Ordinals index the companion aspects array and the masks from decodeAspects, so these
	 * entries must stay in the same order as that array.
	 */
	enum class AspectType {
		MEANING,
		WRITING,
		READING,
		MEANING_AUDIO,
		WRITE_WORD,
		SENTENCE_WRITE_WORD,
		;
	}

	/**
	 * Must stay below the list fields above: Kotlin runs property initializers and init blocks in
	 * declaration order, and initAspects fills enabledAspects and enabledAspectNames.
	 */
	init {
		initAspects()
	}

	/**
	 * Creates a review for each enabled aspect the term has none for, if the aspect allows the
	 * term and the term's lists select it, and returns how many were created. The mask is the
	 * union over all studying lists, so an aspect deselected by one list but selected by another
	 * is still studied.
	 */
	private fun addQuestionsForTerm(term: Term): Int {
		var aspectsAdded = 0
		FileLogger.instance.logDebug("QuestionFactory", "addAllQuestions: ${term.word},flags:${term.studyFlags}")

		var aspectMask: BooleanArray? = null
		val db = App.db
		val reviewTable = db.reviewTable()
		val listTable = db.studyListTable
		val lists = listTable.getStudyingListsForTerm(term)
		for (info in lists) {
			val infoMask = decodeAspects(info.studyAspects)
			if (aspectMask == null) {
				aspectMask = infoMask
			} else {
				for (k in infoMask.indices) {
					if (infoMask[k]) {
						aspectMask!![k] = true
					}
				}
			}
		}
		if (aspectMask == null) {		// if term is not in a study list, assume ALL aspects (inc. entries bulk-added to db)
			aspectMask = decodeAspects("")
		}

		// The first new aspect is added with delay 0; each later one gets nextInt(15) + 5, a delay
		// of 5 to 19, which spreads one term's aspects apart.
		var delay = 0
		for (e in enabledAspects) {
			val aspect = aspects[e.ordinal]
			if (!reviewTable.hasReview(term, aspect.label) && aspect.isAllowed(term, this) && (allAspectsEnabled || aspectMask[e.ordinal])) {
				if (!aspect.matches(term, this)) {
					forcedTerm = term
					// Before the first NoLicenseChallenge has been shown, adding stops at this
					// aspect; after that the aspect is added anyway.
					if (firstTermPending) {
						return aspectsAdded
					}
				}
				FileLogger.instance.logInfo("QuestionFactory", "Adding aspect " + e)
				val challenge = aspect.createPrompt(StudyReview(term))
				addToReviewQueue(term, challenge, delay)
				++aspectsAdded
				delay = (random.nextInt(15) + 5)
			}
		}
		return aspectsAdded
	}

	/**
	 * Saves the review after addInterval shifts it, but caches it only when the queue is empty or
	 * its nextDate falls before the current last entry. This keeps the cache to the earliest
	 * reviews; later ones come in with the next reload.
	 */
	private fun addToReviewQueue(term: Term, challenge: StudyPrompt, delay: Int) {
		challenge.studyReview.addInterval(delay)
		App.db.reviewTable().saveReview(challenge.studyReview)
		if (reviewQueue.isEmpty() || challenge.studyReview.nextDate!!.before(reviewQueue.last().nextDate)) {
			reviewQueue.add(challenge.studyReview)
			FileLogger.instance.logDebug("QuestionFactory", "Adding to cache")
		}
	}

	private fun loadReviewQueue(): TreeSet<StudyReview> {
		return TreeSet<StudyReview>(App.db.reviewTable().loadReviews(cacheEnabled, studyAll, REVIEW_LOOK_AHEAD, enabledAspectNames))
	}

	/**
	 * Reads each aspect's on/off preference, where a missing key counts as on; if all are off,
	 * MEANING alone is enabled so the enabled lists are never empty.
	 */
	private fun initAspects() {
		for (type in AspectType.values()) {
			val aspect = aspects[type.ordinal]
			if (isAspectEnabled(aspect.preferenceKey)) {
				enabledAspects.add(type)
				enabledAspectNames.add(aspect.label)
			}
		}
		if (enabledAspectNames.size == 0) {
			enabledAspects.add(AspectType.MEANING)
			enabledAspectNames.add(aspects[AspectType.MEANING.ordinal].label)
		}
	}

	/**
	 * Returns the first review in queue order whose term is not among the last five shown, or
	 * null; the review stays in the queue.
	 */
	private fun pollUnseenReview(): StudyReview? {
		for (review in reviewQueue) {
			if (!lastSeen.contains(review.term)) {
				return review
			}
		}
		return null
	}

	/**
	 * Finds the factory whose label equals the review's aspect. A NEW review whose term has no
	 * reviews counted in the table becomes a NewWordChallenge tied to the first list holding the
	 * term, or to none. Otherwise the factory builds the prompt, and an unknown label yields null.
	 */
	private fun createQuestion(review: StudyReview): StudyPrompt? {
		for (factory in aspects) {
			if (review.aspect == factory.label) {
				if (review.phase === Review.Phase.NEW && App.db.reviewTable().countReviews(review.term!!) == 0L) {
					val match = App.db.studyListTable.getListsForTerm(review.term!!)
					return NewWordChallenge(review, if (match.isNotEmpty()) match[0] else null)
				} else {
					return factory.createPrompt(review)
				}
			}
		}
		FileLogger.instance.logError("QuestionFactory", "Unknown aspect: " + review.aspect)
		return null
	}

	/**
	 * Enables every aspect; used when too many terms in a row yield no questions.
	 */
	private fun enableAllAspects() {
		// From now on addQuestionsForTerm ignores the per-list masks.
		allAspectsEnabled = true
		enabledAspects.clear()
		enabledAspectNames.clear()
		for (t in AspectType.values()) {
			val aspect = aspects[t.ordinal]
			enabledAspects.add(t)
			enabledAspectNames.add(aspect.label)
		}
	}


	fun clearReviewQueue() {
		reviewQueue.clear()
	}

	val dueNowCount: Int
		get() = App.db.reviewTable().countDue(Review.now, studyAll, enabledAspectNames)

	val dueTodayCount: Int
		get() = App.db.reviewTable().countDue(Review.today, studyAll, enabledAspectNames)

	fun nextQuestion(): StudyPrompt? {
		if (reviewQueue.size < 60) {
			reviewQueue = loadReviewQueue()
		}

		if (reviewQueue.isEmpty() && pullNewTerm() == null) {
			FileLogger.instance.logDebug("QuestionFactory", "LastSeen: " + lastSeen)
			return NoMoreChallenge(this)
		}

		// Checked both before and after choosing a review, because the pullNewTerm calls can also
		// set forcedTerm.
		val forcedTerm = forcedTerm
		if (forcedTerm != null && firstTermPending) {
			firstTermPending = false
			return NoLicenseChallenge(forcedTerm)
		}
		var next: StudyReview?
		FileLogger.instance.logDebug("QuestionFactory", "ReviewQueue: ${reviewQueue.size}")
		FileLogger.instance.logDebug("QuestionFactory", "LastSeen: " + lastSeen)
		next = pollUnseenReview()
		if (next != null) {		// a term not seen in the last 5 questions
			reviewQueue.remove(next)
		} else { // all reviews have been seen recently
			// Every queued term was shown recently, so a new term is pulled for fresh reviews; if
			// all are still recent, the first queued review is used anyway.
			pullNewTerm()
			next = pollUnseenReview()?.also { reviewQueue.remove(it) } ?: reviewQueue.pollFirst()
		}

		val pulledForcedTerm = this.forcedTerm
		if (pulledForcedTerm != null && firstTermPending) {
			firstTermPending = false
			return NoLicenseChallenge(pulledForcedTerm)
		}
		next!!.term!!.studyFlags = App.db.studyListTable.getStudyFlags(next.term!!) /* TODO: Is this used anywhere? */

		// Keeps the window at five terms: adding a sixth drops the oldest.
		lastSeen.addLast(next.term!!)
		if (lastSeen.size > 5) {
			lastSeen.removeFirst()
		}
		// Adds reviews for any aspects of this term that have none yet.
		addQuestionsForTerm(next.term!!)

		val challenge =	createQuestion(next)!!

		val app = App.instance
		when (next.phase) {
			Review.Phase.NEW -> challenge.addRemark(RemarkAction(app.getString(R.string.term_new), infoPanel))
			Review.Phase.REVIEW -> {
				// An interval under one DAY shows the one-day text; otherwise the whole number of
				// days is shown, so an interval of 3 DAY reads as 3.
				val days = (next.interval / Review.DAY).toFloat()
				challenge.addRemark(
					RemarkAction(
						app.getString(R.string.review) + (if (days < 1) app.getString(R.string.one_day) else String.format(app.getString(R.string.n_days), days.toInt())),
						infoPanel
					)
				)
			}
			// Learning steps are shown counting from one, so step 0 displays as 1.
			Review.Phase.LEARNING -> {
				challenge.addRemark(
					RemarkAction(
						String.format(app.getString(R.string.learning_step), next.learningStep + 1),
														 infoPanel
					)
				)
			}
			else -> {}
		}
		return challenge
	}

	fun setCacheEnabled(enabled: Boolean) {
		cacheEnabled = enabled
	}

	/**
	 * Pulls terms until the queue holds something and returns the last term pulled, or null once
	 * the source runs out. Only terms that add no aspects are counted: terms++ > 5 first holds on
	 * the seventh such term, and from then on every aspect is enabled.
	 */
	fun pullNewTerm(): Term? {
		FileLogger.instance.logInfo("QuestionFactory", "Pulling new item!")
		var terms = 0
		var next: Term
		do {
			next = termSource.nextTerm() ?: return null
			if (addQuestionsForTerm(next) == 0) {
				if (terms++ > 5) {
					FileLogger.instance.logInfo("QuestionFactory", "Too many skipped terms. Adding all aspects.")
					enableAllAspects()
				}
			}
		} while (reviewQueue.isEmpty())
		return next
	}

	fun releaseTermSource() {
		termSource.release()
	}

	fun setStudyAll(studyAll: Boolean) {
		this.studyAll = studyAll
	}

	fun getStudyAll(): Boolean = studyAll

	companion object {
		const val REVIEW_LOOK_AHEAD = 180

		/**
		 * Index i here matches bit i of the masks used by decodeAspects and encodeAspects, and
		 * AspectType ordinal i.
		 */
		val aspects =
			arrayOf(
				MeaningChallenge.aspect,
				WritingChallenge.aspect,
                ReadingQuestion.aspect,
                AudioMeaningChallenge.aspect,
                KanjiWriteQuestion.aspect,
                SentenceWritingQuestion.aspect
			)
		val aspectMap = aspects.associateBy { it.label }

		val aspectNames: List<String> = aspects.map { it.label }

		private val random = Random()

		/**
		 * "fifo" selects FifoTermSource; any other value, including the default "rr", gives
		 * StudyTermSource.
		 */
		private fun newTermSource(): TermSource {
			val prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
			val scheduleType = prefs.getString("keyTermSourceSchedule", "rr")
			return if (scheduleType == "fifo")
				FifoTermSource()
			else
				StudyTermSource()
		}

		private fun isAspectEnabled(preferenceKey: String) =
			PreferenceManager.getDefaultSharedPreferences(App.instance).getBoolean(preferenceKey, true)

		/**
		 * Formats the disabled aspects as a comma-separated list of "!label" entries.
		 */
		fun encodeAspects(study: BooleanArray): String {
			// Selected aspects are left out, so an all-true mask encodes to nothing. For example,
			// a mask that is false only at index 2 gives "!r", and decodeAspects turns that back
			// into the same mask.
			var s = StringBuilder()
			for (i in aspects.indices) {
				if (!study[i]) {
					if (s.length > 0) {
						s.append(',')
					}
					s.append('!').append(aspects[i].label)
				}
			}
			return s.toString()
		}

		/**
		 * Decode aspectMask flags for a note
		 *
		 * @param aspectFlags Comma-separated aspect labels; a leading "!" deselects an aspect
		 * @return Array indicating which aspects should be selected
		 */
		fun decodeAspects(aspectFlags: String?): BooleanArray {
			// Every aspect starts selected, so a null string or unlisted labels keep the default.
			// Labels matching no aspect are ignored, and a later entry for the same label
			// overrides an earlier one; "!r" clears only index 2.
			val aspectMask = BooleanArray(aspects.size)
			for (i in aspectMask.indices) {		// allow all aspects by default
				aspectMask[i] = true
			}
			if (aspectFlags == null) {
				return aspectMask
			}
			val parsedFlags = aspectFlags.split(",".toRegex()).toTypedArray()
			for (s in parsedFlags) {
				var t = s
				var selected = true
				if (t.startsWith("!")) {
					selected = false
					t = t.substring(1)
				}
				val aspectIndex: Int = QuestionFactory.indexOfAspect(t)
				if (aspectIndex >= 0) {
					aspectMask[aspectIndex] = selected
				}
			}
			return aspectMask
		}

		private fun indexOfAspect(s: String) = aspects.indexOfFirst { it.label == s }

		/**
		 * Marks each aspect that has no review for the term as do-not-study, and stamps the list
		 * entry's added time if it is still 0. Returns the number of reviews created. All writes
		 * share one transaction, which is committed only if setTransactionSuccessful runs before
		 * the finally block ends it.
		 */
		fun skipTerm(studyList: StudyList, term: Term): Int {
			FileLogger.instance.logInfo("QuestionFactory", "Creating aspects for skipping term " + term)
			val db = App.db
			val q = db.reviewTable()
			var created = 0
			try {
				q.database().beginTransaction()
				for (factory in aspects) {
					if (!q.hasReview(term, factory.label)) {
						FileLogger.instance.logInfo("QuestionFactory", "Adding aspect (skipping): " + factory.label)
						val r = StudyReview(term)
						r.aspect = factory.label
						r.doNotStudy()
						q.saveReview(r)
						++created
					}
				}
				val item = App.db.studyListTable.getListTerm(studyList, term)
				if (item != null) {
					if (item.added == 0L) {
						// list entry has no added time yet; record it
						App.db.studyListTable.setTermAdded(studyList.id, term.id)
					}
				}
				q.database().setTransactionSuccessful()
			} finally {
				q.database().endTransaction()
			}

			return created
		}
	}
}
