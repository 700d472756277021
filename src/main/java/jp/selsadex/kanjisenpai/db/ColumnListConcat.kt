/*
 * Builds one SQL text expression that joins the given columns with commas, reading each null as
 * '0'.
 */
package jp.selsadex.kanjisenpai.db

object ColumnListConcat {
    operator fun invoke(vararg columns: String): String {
        return columns.joinToString(" || \",\" || ", transform = CoalesceColumn::invoke)
    }
}
