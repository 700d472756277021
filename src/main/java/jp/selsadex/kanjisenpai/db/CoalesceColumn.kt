/*
 * Wraps a column name so SQL reads a null as the text '0': x becomes COALESCE(x, '0').
 */
package jp.selsadex.kanjisenpai.db

object CoalesceColumn {
    operator fun invoke(it: String): CharSequence {
        return "COALESCE($it, '0')"
    }
}
