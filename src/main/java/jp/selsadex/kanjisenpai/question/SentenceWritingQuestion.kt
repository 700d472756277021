/*
 * Asks the learner to pick the right form of a term inside a Japanese sentence. On construction it
 * loads the term's sentences, chooses a sentence and a question format by review phase and
 * learning step, and stores both. getTargetText and choices then delegate to that format, whose
 * answer array always puts the correct form first for OptionQuestion to tag. SentenceSelector
 * pairs each sentence with the formats its data supports and provides the factory that decides
 * when this prompt may be offered.
 */
package jp.selsadex.kanjisenpai.question

import android.app.Activity
import android.graphics.Typeface
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import java.util.Collections
import java.util.EnumSet
import java.util.LinkedList
import java.util.Locale
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.Sentence
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.action.PlaybackAction
import jp.selsadex.kanjisenpai.action.PlaybackFactory
import jp.selsadex.kanjisenpai.hasKanji
import jp.selsadex.kanjisenpai.isKanji

class SentenceWritingQuestion(studyReview: StudyReview) :
    OptionQuestion(R.string.challengeSentenceWriting, studyReview) {

    /**
     * Stays the shared placeholder sentence if no sentence could be picked. Only the picking
     * methods can change it.
     */
    var sentence: Sentence = getInvalidSentence()
        private set
    /**
     * Starts as InvalidFormat, so the question shows placeholder text when nothing was picked.
     */
    private var format: QuestionFormat = InvalidFormat

    init {
        // Same value as the factory's label further down.
        studyReview.aspect = "sw"
        pickForReview(App.db.sentenceDao().findSentences(term), studyReview)
    }

    private fun pickWithType(list: List<Sentence>, type: DistractorType): Boolean {
        // Picks uniformly among all sentence/format pairs of the wanted type. When no sentence
        // supports that type, it falls back to pickAny.
        val pairs = SentenceSelector.selectPairs(list, EnumSet.of(type))
        if (pairs != null) {
            val pickedPair = pairs[randomInt(pairs.size)]
            sentence = pickedPair.first
            format = createFormat(pickedPair.second)
            return true
        } else {
            return pickAny(list)
        }
    }

    private fun pickForReview(list: List<Sentence>, item: StudyReview): Boolean {
        return when {
            // New items get the hiragana-to-kanji format. Learning steps 0 to 4 cycle through
            // blank, synonym, hiragana-to-kanji, blank, synonym. Any other step or phase takes any
            // format.
            item.phase === Review.Phase.NEW -> pickWithType(list, DistractorType.HIRAGANA2KANJI)
            item.phase === Review.Phase.LEARNING -> when (item.learningStep) {
                0 -> pickWithType(list, DistractorType.NO_CLUE)
                1 -> pickWithType(list, DistractorType.SIMILAR)
                2 -> pickWithType(list, DistractorType.HIRAGANA2KANJI)
                3 -> pickWithType(list, DistractorType.NO_CLUE)
                4 -> pickWithType(list, DistractorType.SIMILAR)
                else -> pickAny(list)
            }
            else -> pickAny(list)
        }
    }

    private fun pickAny(list: List<Sentence>): Boolean {
        if (list.isEmpty()) {
            return false
        } else {
            // HIRAGANA2KANJI is available for every sentence, so this result is non-null and
            // non-empty whenever the input list is non-empty.
            val pairs = SentenceSelector.selectPairs(list, EnumSet.allOf(DistractorType::class.java))
            if (pairs != null) {
                if (pairs.isEmpty()) {
                    return false
                } else {
                    val pickedPair = pairs[randomInt(pairs.size)]
                    sentence = pickedPair.first
                    format = createFormat(pickedPair.second)
                }
            }
            return false
        }
    }

    override fun getTargetText(): String {
        return format.getQuestion()
    }

    override fun choices(): Array<String> {
        return format.getAnswers()
    }

    override fun getDurationSeconds(): Int {
        return 60
    }

    override fun getSubjectText(): String {
        // Passes a red, parenthesised translation term to the sentence's translation builder.
        return sentence.getTranslation(" <font color='red'> (" + sentence.translationTerm + ") </font> ")
    }

    // Builds variants of the word with each kanji replaced by one of its similar kanji.
    fun collectSimilarWords(word: String, soFar: String = "", similarWords: MutableList<String> = LinkedList()): List<String> {
        // Moves one character per call. With word "AB", where A has similar kanji "XY", it adds
        // "XB" and "YB", then recurses on "B" with soFar "A". Non-kanji characters are only
        // carried into soFar.
        if (word.isEmpty()) {
            return similarWords
        }
        val kanji = word[0]
        // A newline ends the scan, so characters after it are never varied.
        if (kanji == '\n') {
            return similarWords
        } else {
            val rest = word.substring(1)
            // Each character of the returned string replaces the current kanji in one variant.
            val similars = if (isKanji(kanji)) App.db.kanjiDao().getSimilarKanji(kanji) else null
            if (similars != null) {
                for (readings in similars.toCharArray()) {
                    similarWords.add(soFar + readings + rest)
                }
            }
            return collectSimilarWords(rest, soFar + kanji, similarWords)
        }
    }

    override fun getDefaultTypeface(): Typeface {
        return App.typefaceManager.getTypeface()
    }

    override fun getTitleTypeface(): Typeface {
        return App.typefaceManager.getTypeface()
    }

    override fun getTermTypeface(): Typeface {
        return App.typefaceManager.getTypeface()
    }

    override fun createPromptView(activity: Activity, parent: ViewGroup): View {
        val view = super.createPromptView(activity, parent)
        // Speaks the whole unmarked sentence in Japanese, but only in the hiragana-to-kanji format
        // and only when prefReadSentences is on (it defaults to true).
        if (format is HiraganaToKanjiFormat && isReadSentencesEnabled) {
            val sentence = sentence.japaneseNoMarks
            addRemark(PlaybackAction(PlaybackFactory.speak(sentence, Locale.JAPAN)))
        }
        return view
    }

    inner class HiraganaToKanjiFormat : QuestionFormat {

        /**
         * Shows the sentence with the term marked in red: its hiragana if the term contains kanji,
         * otherwise its translation term.
         */
        override fun getQuestion(): String {
            return sentence.getJapanese("<font color='red'>" +
                    (if (hasKanji(sentence.japaneseTerm)) sentence.hiraganaTerm else sentence.translationTerm) + "</font>")
        }

        override fun getAnswers(): Array<String> {
            val options = createEmptyOptions()
            options[0] = sentence.japaneseTerm
            val similarWords = collectSimilarWords(options[0])
            // More than one variant is needed to use look-alike words. Otherwise random dictionary
            // terms fill the slots.
            if (similarWords.size > 1) {
                Collections.shuffle(similarWords)
                var pos = 1
                for (word in similarWords) {
                    // Variants equal to the answer are skipped. The loop stops once every slot is
                    // filled, and any slots it cannot fill stay empty.
                    if (word != options[0]) {
                        options[pos++] = word
                    }
                    if (pos >= options.size) {
                        break
                    }
                }
            } else {
                // Fetches three more terms than there are slots, so up to three matches of the
                // studied term can be skipped and every slot can still be filled.
                val terms = App.db.termRepository.getRandomTerms(options.size + 3)
                var pos = 1
                var i = 0
                while (pos < options.size && i < terms.size) {
                    // A term that coincides with the studied one is skipped. Decrementing and then
                    // incrementing pos reuses the slot, so pos 1 stays 1 while i moves on. Slots
                    // still unfilled stay empty and get no button.
                    if (term.coincideWith(terms[i])) {
                        --pos
                    } else {
                        options[pos] = terms[i].word
                    }
                    ++pos
                    ++i
                }
            }
            return options
        }

    }

    inner class BlankFormat : QuestionFormat {

        override fun getQuestion(): String {
            // Replaces the term with its translation in red parentheses.
            return sentence.getJapanese("<font color='red'> (" + sentence.translationTerm + ") </font>")
        }

        override fun getAnswers(): Array<String> {
            val blankQuestionDistractors = sentence.blankQuestionDistractors
            // The array is non-null here because NO_CLUE is offered only for sentences that have
            // distractors. Slot 0 is reserved for the answer.
            val options = Array(blankQuestionDistractors!!.size + 1) { "" }
            var anyKanji = false
            var i = 1
            for (distract in sentence.blankQuestionDistractors!!) {
                options[i++] = distract
                if (hasKanji(distract)) {
                    anyKanji = true
                }
            }
            // The answer is written in the same script as the distractors: the kanji form if any
            // distractor has kanji, otherwise the hiragana form.
            options[0] = if (anyKanji) sentence.japaneseTerm else sentence.hiraganaTerm
            return options
        }

    }

    inner class SynonymFormat : QuestionFormat {

        override fun getQuestion(): String {
            // Shows the term itself in red. The correct option is its hiragana reading, and the
            // other options come from the synonym answers.
            return sentence.getJapanese("<font color='red'>" + sentence.japaneseTerm + "</font>")
        }

        override fun getAnswers(): Array<String> {
            val synonymousAnswers = sentence.synonymousQuestionAnswers
            val options = Array(synonymousAnswers!!.size + 1) { i ->
                if (i == 0) sentence.hiraganaTerm else sentence.synonymousQuestionAnswers!![i - 1]
            }
            return options
        }

    }

    private fun createFormat(distractorType: DistractorType): QuestionFormat {
        // SIMILAR maps to the synonym format and NO_CLUE to the blank format.
        return when (distractorType) {
            DistractorType.HIRAGANA2KANJI -> HiraganaToKanjiFormat()
            DistractorType.SIMILAR -> SynonymFormat()
            DistractorType.NO_CLUE -> BlankFormat()
        }
    }

    companion object SentenceSelector {

        /**
         * Returns one pair for each sentence and each type that is both wanted and supported, in
         * enum order. It returns null rather than an empty list when there are none.
         */
        fun selectPairs(sentences: List<Sentence>, desiredTypes: EnumSet<DistractorType>): List<Pair<Sentence, DistractorType>>? {
            var pairs: MutableList<Pair<Sentence, DistractorType>>? = null
            for (s in sentences) {
                val distractorTypes = availableTypes(s)
                for (d in DistractorType.values()) {
                    if (desiredTypes.contains(d) && distractorTypes.contains(d)) {
                        if (pairs == null) {
                            pairs = LinkedList()
                        }
                        pairs.add(Pair(s, d))
                    }
                }
            }
            return pairs
        }

        /**
         * Reads prefReadSentences on every access, defaulting to true.
         */
        val isReadSentencesEnabled: Boolean
            get(): Boolean {
                return App.defaultPreferences.getBoolean("prefReadSentences", true)
            }

        val aspect: StudyPrompt.PromptFactory
            get() {
                return SENTENCE_WRITING_KIND
            }

        private fun availableTypes(sentence: Sentence): EnumSet<DistractorType> {
            // Every sentence supports hiragana-to-kanji. The other two types need their answer or
            // distractor arrays to be non-null.
            val set = EnumSet.of(DistractorType.HIRAGANA2KANJI)
            if (sentence.synonymousQuestionAnswers != null) {
                set.add(DistractorType.SIMILAR)
            }
            if (sentence.blankQuestionDistractors != null) {
                set.add(DistractorType.NO_CLUE)
            }
            return set
        }

        private val SENTENCE_WRITING_KIND = object: StudyPrompt.PromptFactory {

            override fun matches(term: Term, factory: QuestionFactory): Boolean {
                // A sentence id of 0 is treated as meaning the term has no sentence.
                return App.db.sentenceDao().findSentenceId(term) != 0L
            }

            override fun isAllowed(term: Term, factory: QuestionFactory): Boolean {
                // Also requires the term to be marked for kanji study.
                return term.shouldStudyKanji && App.db.sentenceDao().findSentenceId(term) != 0L
            }

            override fun createPrompt(studyReview: StudyReview): StudyPrompt {
                return SentenceWritingQuestion(studyReview)
            }

            override val preferenceKey: String get() {
                return "prefStudySentenceWriting"
            }

            override val titleResId: Int get() {
                return R.string.pref_study_sentence_writing
            }

            override val label: String get() {
                return "sw"
            }
        }

    }

    interface QuestionFormat {

        fun getQuestion(): String
        fun getAnswers(): Array<String>

    }

    /**
     * Placeholder whose single answer becomes the tagged correct option.
     */
    object InvalidFormat : QuestionFormat {

        override fun getQuestion(): String {
            return "Invalid question"
        }

        override fun getAnswers(): Array<String> {
            return arrayOf("Invalid answer")
        }

    }

    /**
     * The declaration order here sets the order of pairs from selectPairs.
     */
    enum class DistractorType {
        HIRAGANA2KANJI,
        NO_CLUE,
        SIMILAR
    }

}
