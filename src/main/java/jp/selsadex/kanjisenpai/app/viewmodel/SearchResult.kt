/*
 * Outcome of one search: success flag, error text and matched terms.
 */
package jp.selsadex.kanjisenpai.app.viewmodel

data class SearchResult(
    val success: Boolean,
    val error: String,
    val result: List<TermMatches>
)
