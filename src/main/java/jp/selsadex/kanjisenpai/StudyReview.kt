package jp.selsadex.kanjisenpai

import java.util.Date

/**
 * Review of one aspect of a term, ordered by its next review date.
 */
class StudyReview: Review, Comparable<StudyReview>, Cloneable {

    /**
     * Leaves aspect empty; the term and its id are set.
     */
    constructor(term: Term) {
        this.term = term
        this.termid = term.id
    }

    constructor(termid: Long, aspect: String, phase: Review.Phase, lastTimePhase: Array<Date?>, learningStep: Int, count: Array<Int>, lapses: Int, ef: Float, interval: Int, nextDate: Date, savedNextDate: Date?): super(phase, lastTimePhase, learningStep, count, lapses, ef, interval, nextDate) {
        this.termid = termid
        this.aspect = aspect
        this.savedNextDate = savedNextDate
    }

    var termid = 0L
    var aspect = ""
    var savedNextDate: Date? = null
    var term: Term? = null

    /**
     * The copy is shallow: arrays, dates and term are shared with the original.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super<Review>.clone()
    }

    override fun toString() = "$term($aspect):${super.toString()}"

    /**
     * Throws if this review has no nextDate. Ordering reads only nextDate, so it can disagree with
     * equals.
     */
    override fun compareTo(other: StudyReview) = this.nextDate!!.compareTo(other.nextDate)
}
