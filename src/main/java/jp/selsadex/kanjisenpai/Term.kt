/*
 * Models a dictionary term (word, reading, and parallel meanings and types) together with a study
 * selection. The selection is kept both as a space-separated flag string and as parsed state:
 * assigning studyFlags fills studyMeaningSet and studyOnlyKana, and the study getters read that
 * state. Types are stored compressed, where an empty entry means the previous type still applies,
 * and both getStudyTypes and getExpandedTypes rely on this. The companion turns selections back
 * into flag strings, merges flag strings from several terms, formats meaning lists, and builds
 * randomized near-miss readings from kana substitution tables.
 */
package jp.selsadex.kanjisenpai

import android.text.TextUtils
import jp.selsadex.kanjisenpai.db.BaseEntity
import java.util.BitSet
import java.util.EnumSet
import java.util.LinkedList
import java.util.Random
import java.util.regex.Pattern

/**
 * Equality and hashCode depend only on word and reading, so two terms with different meanings or
 * flags still collide in sets and maps.
 */
class Term(
    id: Long,
    extra: Long,
    var word: String,
    var reading: String,
    var meanings: Array<String>,
    var types: Array<String>,
    var common: Boolean
) : BaseEntity(id, extra) {

    // Source term list
    @Transient
    var source: StudyList? = null

    // Study properties
    @Transient
    private var studyMeaningSet = BitSet().also { it.set(0) }
    /**
     * Set only by the studyFlags setter when the "uk" flag is present; shouldStudyKanji reads it.
     */
    @Transient
    var studyOnlyKana = false

    /**
     * The setter checks each index against meanings.size, so meanings must be assigned before
     * studyFlags or valid indices are dropped. The initializer writes the backing field directly,
     * so the parsed state keeps its defaults until the first assignment.
     */
    var studyFlags: String = ""
        set(value) {
            field = value
            // The flags are parsed on every assignment, from the defaults: no kana only, meaning 0.
            studyOnlyKana = false
            studyMeaningSet.clear()
            studyMeaningSet.set(0)
            value
                .split(" ")
                .dropLastWhile { it.isEmpty() }
                .forEach { flag ->
                    if (flag == "uk") {
                        studyOnlyKana = true
                    } else if (flag.startsWith("d")) {
                        // A "d" flag replaces the default meaning 0 rather than adding to it, and
                        // since each d flag clears the set, only the last one in the string takes
                        // effect.
                        studyMeaningSet.clear()
                        flag.substring(1).split(",").dropLastWhile { it.isEmpty() }.apply {
                            for (s in this) {
                                try {
                                    val i = s.toInt()
                                    // Indices at or past meanings.size are skipped, e.g. "d0,5" on
                                    // a term with three meanings selects only meaning 0.
                                    if (i < meanings.size) {
                                        studyMeaningSet.set(i)
                                    }
                                }
                                catch (ex: NumberFormatException) {
                                    // Malformed indices are ignored
                                }
                            }
                        }
                        // Falls back to meaning 0 so the set is not left empty, e.g. "d9" on a
                        // two-meaning term selects meaning 0.
                        if (studyMeaningSet.isEmpty) {
                            studyMeaningSet.set(0)
                        }
                    }
                }
        }

    /**
     * Compares every pair of meanings by exact string equality.
     */
    private fun coincideAnyMeaning(term: Term): Boolean {
        for (m1 in meanings) {
            for (m2 in term.meanings) {
                if (m1 == m2) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * True when the terms share the word, the reading or at least one identical meaning, a looser
     * test than equals.
     */
    fun coincideWith(term: Term): Boolean {
        return word == term.word || reading == term.reading || coincideAnyMeaning(term)
    }

    override fun equals(other: Any?): Boolean {
        // A null argument is not equal; equality and hashCode use only word and reading.
        return Term::class.java == other?.javaClass && word == (other as Term).word && reading == other.reading
    }

    val hasKanji: Boolean
        get() = hasKanji(word)

    /**
     * Kanji study applies only when the word has kanji, no studied type carries "uk", and the
     * flags did not ask for kana only.
     */
    val shouldStudyKanji: Boolean
        get() = hasKanji && !isUsuallyKana && !studyOnlyKana

    /**
     * Walks set bits in ascending order, so meanings come out in dictionary order whatever order
     * the flag listed them. A bit past the meanings array yields an empty string, so the result
     * length equals the set's cardinality.
     */
    fun getStudyMeanings(): Array<String> {
        val result = Array(studyMeaningSet.cardinality()) { "" }
        var i = 0
        var meaningIndex = studyMeaningSet.nextSetBit(0)
        while (meaningIndex >= 0) {
            result[i++] = if (meaningIndex < meanings.size) meanings[meaningIndex] else ""
            meaningIndex = studyMeaningSet.nextSetBit(meaningIndex + 1)
        }
        return result
    }

    fun getStudyMeaningsAsString(): String {
        return getMeaningsAsString(getStudyMeanings(), ", ", EnumSet.noneOf(MeaningFlag::class.java))
    }

    fun getStudyMeaningsAsString(
        join: String,
        flags: EnumSet<MeaningFlag>
    ): String {
        return getMeaningsAsString(getStudyMeanings(), join, flags)
    }

    fun getStudyMeaningsAsString(
        join: String,
        flags: EnumSet<MeaningFlag>,
        typeMark: Array<String>
    ): String {
        return getMeaningsAsString(getStudyMeanings(), getStudyTypes(), join, typeMark, flags)
    }

    /**
     * Returns one slot per studied meaning, aligned with getStudyMeanings. The loop carries the
     * current type through blank entries and blanks a slot that would repeat the type shown for
     * the previous studied meaning. Example: types ["n","","v1"] with set {0,1,2} gives
     * ["n","","v1"]; with {1,2} it gives ["n","v1"], since meaning 1 inherits "n".
     */
    fun getStudyTypes(): Array<String> {
        val result = Array(studyMeaningSet.cardinality()) { "" }
        var currentType: String? = null
        var shownType: String? = null
        var resultIndex = 0
        for (i in types.indices) {
            if (types[i].isNotEmpty()) {
                currentType = types[i]
            }
            if (studyMeaningSet.get(i)) {
                // The first slot always shows its type even when inherited, so a list that starts
                // mid-run is still labeled.
                result[resultIndex] = if ((resultIndex != 0) && (shownType == currentType)) "" else (currentType ?: "")
                shownType = currentType
                resultIndex++
            }
        }
        return result
    }

    fun getStudyTypesAsString(): String {
        return getMeaningsAsString(getStudyTypes(), "/", EnumSet.noneOf(MeaningFlag::class.java))
    }

    /**
     * Joins the raw compressed types, so inherited entries appear as empty segments, e.g.
     * ["n","","v1"] gives "n//v1".
     */
    fun getTypesAsString(): String {
        return getMeaningsAsString(types, "/", EnumSet.noneOf(MeaningFlag::class.java))
    }

    override fun hashCode(): Int {
        var result = word.hashCode()
        result = 31 * result + reading.hashCode()
        return result
    }

    /**
     * Matches "uk" as a whole comma-separated item, so "n,uk" counts but "ukx" does not. Blanked
     * repeats don't hide it because the first slot of each run keeps the type.
     */
    val isUsuallyKana: Boolean get() {
        return getStudyTypes().any { usuallyKanaPattern.matcher(it).find() }
    }

    /**
     * Adds to the current selection without clearing it and leaves studyFlags unchanged. The bound
     * is the BitSet's allocated size, not meanings.size.
     */
    fun setStudyMeaning(index: Int) {
        if (index < studyMeaningSet.size()) {
            studyMeaningSet.set(index)
        }
    }

    /**
     * Each maximal run of non-hiragana characters (kanji, but also katakana or Latin) becomes one
     * replacement, e.g. "食べ物" with "○" gives "○べ○".
     */
    fun substituteKanji(replacement: String): String {
        return kanjiPattern.matcher(word).replaceAll(replacement)
    }

    override fun toString(): String {
        return "$word[$reading]"
    }

    enum class MeaningFlag {
        INSERT_NUMBERS,
        SKIP_FIRST_TYPE,
        SKIP_NOUN
    }

    /**
     * Placeholder term with one empty meaning and type, so meaning index 0 exists for the default
     * study set.
     */
    constructor() : this(0L, 0L, "", "", arrayOf(""), arrayOf(""), true)

    companion object {
        // Numbers for the first twenty meanings; later ones fall back to "(n)" in
        // getMeaningsAsString.
        private val number = "①②③④⑤⑥⑦⑧⑨⑩⑪⑫⑬⑭⑮⑯⑰⑱⑲⑳".toCharArray()

        private val usuallyKanaPattern = Pattern.compile("(^|,)uk(,|\$)")
        private val kanjiPattern = Pattern.compile("[^\\p{InHiragana}]+")

        private val charVariations = HashMap<Char, List<String>>()
        private val longVocalVariations = HashMap<Char, String>()

        init {
            // Every kana of a group maps to the whole group of voiced/unvoiced variants
            for (group in arrayOf(
                "かが", "カガ", "さざ", "サザ", "ただ", "タダ", "はばぱ", "ハバパ",
                "きぎ", "キギ", "しじ", "シジ", "ちぢ", "チヂ", "ひびぴ", "ヒビピ",
                "くぐ", "クグ", "すず", "スズ", "つづ", "ツヅ", "ふぶぷ", "フブプ",
                "けげ", "ケゲ", "せぜ", "セゼ", "てで", "テデ", "へべぺ", "ヘベペ",
                "こご", "コゴ", "そぞ", "ソゾ", "とど", "トド", "ほぼぽ", "ホボポ"
            )) {
                val variations = group.toCharArray().map { it.toString() }
                for (c in group.toCharArray()) {
                    charVariations[c] = variations
                }
            }
            // First kana maps to the vowels that may lengthen it
            for (entry in arrayOf(
                "ああ", "かあ", "さあ", "たあ", "なあ", "はあ", "まあ", "やあ", "らあ", "わあ",
                "いい", "きい", "しい", "ちい", "にい", "ひい", "みい", "りい",
                "うう", "くう", "すう", "つう", "ぬう", "ふう", "むう", "ゆう", "るう",
                "ええい", "けえい", "せえい", "てえい", "ねえい", "へえい", "めえい", "れえい",
                "おおう", "こおう", "そおう", "とおう", "のおう", "ほおう", "もおう", "よおう", "ろおう"
            )) {
                // E.g. "けえい" stores 'け' → "えい". Vowel rows map a vowel to itself, but
                // getVariations never lengthens a vowel.
                longVocalVariations[entry[0]] = entry.substring(1)
            }
        }

        // Inverse of the studyFlags setter: indices are written ascending after "d", and the d
        // flag is dropped when it is only "d0" or bare "d", which match the setter's default.
        // Example: {0,2} with kana-only gives "uk d0,2"; {0} without gives "".
        fun buildStudyFlags(studyMeans: BitSet?, studyKanaOnly: Boolean): String {
            val flags = ArrayList<String>(2)
            if (studyKanaOnly) {
                flags.add("uk")
            }
            if (studyMeans != null) {
                val studyFlags = StringBuilder()
                var meaningIndex = studyMeans.nextSetBit(0)
                while (meaningIndex >= 0) {
                    if (studyFlags.isNotEmpty()) {
                        studyFlags.append(',')
                    }
                    studyFlags.append(meaningIndex)

                    meaningIndex = studyMeans.nextSetBit(meaningIndex + 1)
                }
                studyFlags.insert(0, 'd')
                if (studyFlags.toString() != "d0" && studyFlags.toString() != "d") {
                    flags.add(studyFlags.toString())
                }
            }
            return if (flags.size > 0) TextUtils.join(" ", flags) else ""
        }

        // Replaces each empty entry with the last non-empty type before it, working on a copy;
        // leading empties stay empty. Example: ["","n","","v1"] gives ["","n","n","v1"].
        fun getExpandedTypes(compressedTypes: Array<String>): Array<String> {
            val result = compressedTypes.clone()
            var currentType = ""
            for (i in result.indices) {
                if (result[i].isEmpty()) {
                    result[i] = currentType
                } else {
                    currentType = result[i]
                }
            }
            return result
        }

        fun getMeaningsAsString(meanings: Array<String>, join: String, flags: EnumSet<MeaningFlag>): String {
            return getMeaningsAsString(meanings, null, join, null, flags)
        }

        // t, when given, is indexed in step with meanings and must be at least as long; typeMark
        // supplies the text before [0] and after [1] each type. Example: meanings
        // ["eat","consume"], t ["v1",""], join "; ", marks ["(",")"] and INSERT_NUMBERS give "①
        // eat(v1); ② consume".
        fun getMeaningsAsString(meanings: Array<String>, t: Array<String>?, join: String, typeMark: Array<String>?, flags: EnumSet<MeaningFlag>): String {
            val s = StringBuilder()
            for (i in meanings.indices) {
                val meaning = meanings[i]
                // A single meaning is never numbered.
                if (flags.contains(MeaningFlag.INSERT_NUMBERS) && meanings.size != 1) {
                    if (i < number.size) {
                        s.append(number[i])
                    } else {
                        s.append("(").append(i + 1).append(")")
                    }
                    s.append(" ")
                }
                s.append(meaning)
                if (t != null && t[i].isNotEmpty()) {
                    var appendingType = true
                    if (i == 0 && flags.contains(MeaningFlag.SKIP_FIRST_TYPE)) {
                        appendingType = false
                    }
                    // Only the exact type "n" is skipped, so "n,uk" is still shown.
                    if (t[i] == "n" && flags.contains(MeaningFlag.SKIP_NOUN)) {
                        appendingType = false
                    }
                    if (appendingType) {
                        if (typeMark != null) {
                            s.append(typeMark[0])
                        }
                        s.append(t[i])
                        if (typeMark != null) {
                            s.append(typeMark[1])
                        }
                    }
                }
                if (i != meanings.size - 1) {
                    s.append(join)
                }
            }
            return s.toString()
        }

        fun getSimilarReadings(word: String): List<String> {
            return getSimilarReadings(word, 20)
        }

        // Picks one option per character at random, numReadings times, then removes duplicates, so
        // the list holds at most numReadings entries and may include the unchanged word.
        private fun getSimilarReadings(word: String, numReadings: Int): List<String> {
            val wordChars = word.toCharArray()

            val variation = Array(wordChars.size) { emptyArray<String>() }
            for (i in wordChars.indices) {
                val first = if (i == 0) "" else word.substring(0, i - 1)
                val last = if (i < word.length) word.substring(i + 1, word.length) else ""
                variation[i] = getVariations(wordChars[i], first, last)
            }

            val random = Random()
            return List(numReadings) { variation.joinToString("") { wordChar -> wordChar[random.nextInt(wordChar.size)] } }.distinct()
        }

        // Collects spellings that differ slightly from one kana given its neighbours, where a
        // space stands for no neighbour; the kana itself comes first and duplicates are removed.
        // Example: 'か' as the last character gives [か, が, かあ]: no small tsu at the end, the voiced
        // form from the group table, and a long vowel since nothing follows.
        private fun getVariations(kana: Char, prev: String, next: String): Array<String> {
            val v = LinkedList<String>()
            val nextKana = if (next.isNotEmpty()) next[0] else ' '
            val endChar = if (prev.isNotEmpty()) prev[prev.length - 1] else ' '
            val sutegana = "ゃャゅュょョっッ"
            val isHiragana = Character.UnicodeBlock.of(kana) == Character.UnicodeBlock.HIRAGANA
            v.add(kana.toString())
            // Adds a trailing small tsu unless the kana is ん/ン or a small tsu, or the next
            // character is a long mark, a small kana, or absent.
            if (!"んンッっ".contains(kana) && !"ーゃャゅュょョっッ ".contains(nextKana)) {
                v.add(kana.toString() + if (isHiragana) 'っ' else 'ッ')
            }
            if ("っッ".contains(kana)) {
                v.add("")
            }
            if (charVariations.containsKey(kana)) {
                v.addAll(charVariations[kana]!!)
            }
            // Lengthening is skipped before a small kana or a vowel, and a vowel equal to the next
            // character is filtered out.
            if (!(sutegana + "あえいおう").contains(nextKana)) {
                if (!"あえいおう".contains(kana) && longVocalVariations.containsKey(kana)) {
                    for (vv in longVocalVariations[kana]!!.toCharArray().filter { it != nextKana }) {
                        v.add(kana.toString() + vv)
                    }
                }
            }
            // The long mark is offered only for non-hiragana characters.
            if (!"ーン".contains(kana) && !"ゃャゅュょョっッー".contains(nextKana) && !isHiragana) {
                v.add(kana.toString() + "ー")
            }
            if (kana == 'ー') {
                v.add("")
            }
            // A vowel kana may be dropped only when something follows it.
            if ("あえいおう".contains(kana) && nextKana != ' ' && !" ".contains(endChar)) {
                v.add("")
            }
            return v.distinct().toTypedArray()
        }

        // Merges the flag strings of several terms. "uk" survives only if its count equals the
        // number of strings, and all d index lists are concatenated without removing duplicates,
        // which the setter absorbs since it fills a BitSet. Example: ["uk d1","uk d0,2"] gives "uk
        // d1,0,2"; an empty array gives "".
        fun resolveStudyFlags(allTermStudyFlags: Array<String>): String {
            val meaningsBuilder = StringBuilder()
            var usuallyKanaCount = 0
            for (s in allTermStudyFlags) {
                val studyFlags = s.split(" ").dropLastWhile { it.isEmpty() }
                for (flag in studyFlags) {
                    if (flag == "uk") {
                        ++usuallyKanaCount
                    } else if (flag.startsWith("d")) {
                        if (meaningsBuilder.isNotEmpty()) {
                            meaningsBuilder.append(",")
                        }
                        meaningsBuilder.append(flag.substring(1))
                    }
                }
            }
            val resolvedFlags = StringBuilder()
            if (usuallyKanaCount == allTermStudyFlags.size && allTermStudyFlags.isNotEmpty()) {
                resolvedFlags.append("uk")
            }
            if (meaningsBuilder.isNotEmpty()) {
                if (resolvedFlags.isNotEmpty()) {
                    resolvedFlags.append(' ')
                }
                resolvedFlags.append('d').append(meaningsBuilder)
            }
            return resolvedFlags.toString()
        }
    }

}
