/*
 * Holds one day's study statistics: a yyyy-MM-dd date string plus ten integer counters. addCounter
 * uses the Counter enum to pick a counter, reads it, adds the given amount and writes the sum
 * back. isDifferentDay compares the stored date with today's formatted date, so a log made on an
 * earlier calendar day reports true.
 */
package jp.selsadex.kanjisenpai

import jp.selsadex.kanjisenpai.db.BaseEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The default date is evaluated when the object is built, so a new log is stamped with that day.
 */
class StudyLog(var date: String = nowTimestamp): BaseEntity(0, 0) {

    var duration: Int = 0
    var newCount: Int = 0
    var learning: Int = 0
    var review: Int = 0
    var again: Int = 0
    var hard: Int = 0
    var good: Int = 0
    var easy: Int = 0
    var lapses: Int = 0
    var learnt: Int = 0

    /**
     * The first when reads the chosen counter and the second stores the sum, which is also
     * returned. For example, with good = 3, addCounter(GOOD, 2) sets good to 5 and returns 5. A
     * negative value lowers the counter.
     */
    fun addCounter(field: Counter, value: Int) = when (field) {
        Counter.DURATION -> duration
        Counter.NEW -> newCount
        Counter.LEARNING -> learning
        Counter.REVIEW -> review
        Counter.AGAIN -> again
        Counter.HARD -> hard
        Counter.GOOD -> good
        Counter.EASY -> easy
        Counter.LAPSES -> lapses
        Counter.LEARNT -> learnt
    }.let { newValue ->
        val accumulated = newValue + value
        when (field) {
            Counter.DURATION -> duration = accumulated
            Counter.NEW -> newCount = accumulated
            Counter.LEARNING -> learning = accumulated
            Counter.REVIEW -> review = accumulated
            Counter.AGAIN -> again = accumulated
            Counter.HARD -> hard = accumulated
            Counter.GOOD -> good = accumulated
            Counter.EASY -> easy = accumulated
            Counter.LAPSES -> lapses = accumulated
            Counter.LEARNT -> learnt = accumulated
        }
        accumulated
    }

    /**
     * Recomputed from the current clock on every read, so a log created at 23:59 reports true
     * after midnight.
     */
    val isDifferentDay get() = (date != nowTimestamp)

    override fun toString(): String =
        "$date: $duration $newCount $learning $review $again $hard $good $easy $lapses $learnt"

    enum class Counter {
        DURATION,
        NEW,
        LEARNING,
        REVIEW,
        AGAIN,
        HARD,
        GOOD,
        EASY,
        LAPSES,
        LEARNT
    }

    companion object {
        /**
         * Locale.US gives ASCII digits, so dates compare as plain strings.
         */
        val timestampDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val nowTimestamp: String get() = timestampDateFormat.format(Calendar.getInstance().time)
    }
}
