/*
 * Helpers that read a query file and build success or error SearchResults.
 */
package jp.selsadex.kanjisenpai.app.viewmodel

import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import java.io.File
import java.io.IOException
import java.util.LinkedList

fun readQueryFile(file: File): String {
    // Files over 2048 bytes throw IOException with a localized message instead of being read.
    if (file.length() > 2048) {
        val pattern = App.instance.getString(R.string.import_error_file_too_long)
        throw IOException(String.format(pattern, 2))
    }
    return file.readText()
}

fun errorResult(error: String): SearchResult {
    // Error results carry an empty list, never null.
    return SearchResult(false, error, LinkedList())
}

fun successResult(result: LinkedList<TermMatches>): SearchResult {
    return SearchResult(true, "", result)
}
