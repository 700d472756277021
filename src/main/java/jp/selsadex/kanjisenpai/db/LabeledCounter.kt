/*
 * Mutable pair of a label and a count, defaulting to empty and zero.
 */
package jp.selsadex.kanjisenpai.db

class LabeledCounter {

    var label: String = ""

    var count: Int = 0
}
