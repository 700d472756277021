/*
 * Holds one search's terms and kanji with per-term selection flags.
 */
package jp.selsadex.kanjisenpai.app.viewmodel

import jp.selsadex.kanjisenpai.Kanji
import jp.selsadex.kanjisenpai.Term
import java.util.ArrayList
import java.util.BitSet

class TermMatches(
    val termSearch: String,
    val termsFound: List<Term>,
    val kanji: List<Kanji>
) {
    /**
     * All terms start active: with 3 terms, bits 0–2 are set.
     */
    val activeTerms = BitSet(termsFound.size).also { it.set(0, termsFound.size) }
    val selectedTerms = BitSet(termsFound.size)
    val meaningSelections = termsFound.mapTo(ArrayList(termsFound.size)) { it.meanings.size }.let { meaningSize ->
        Array(
            termsFound.size,
            {
                // Each term starts with only its first meaning selected, even a term with zero
                // meanings.
                i -> BitSet(meaningSize[i]).also { bs -> bs.set(0) }
            }
        )
    }
}
