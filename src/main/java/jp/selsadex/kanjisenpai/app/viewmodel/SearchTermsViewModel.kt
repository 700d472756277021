/*
 * Sends search text to a remote parse endpoint on one background thread. Each returned result
 * object becomes a TermMatches, and its kanji and terms are saved to the local database. A success
 * or error SearchResult is then posted to results. Callers observe results, searchInBackground
 * queues the work, and onCleared stops accepting more.
 */
package jp.selsadex.kanjisenpai.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.LinkedList
import java.util.concurrent.Executors
import jp.selsadex.kanjisenpai.Kanji
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.db.TranslationRepository

class SearchTermsViewModel(application: Application) : AndroidViewModel(application) {
    //region Properties
    val results = MutableLiveData<SearchResult>()
    private val executor = Executors.newSingleThreadExecutor()
    //endregion

    //region Private Methods
    private fun requestSearch(studyList: StudyList, search: String) {
        // Sets the shared repository language before any terms are parsed or saved.
        TranslationRepository.language = studyList.lang
        val billingRepository = App.billingRepository

        val request = "${App.instance.remoteConfigManager.getString("api_url_base")}/api/dict/parseText"
            .httpPost(listOf("text" to search))
        request.authentication().basic(App.androidId, "Beta")
        // Owned SKU strings and owned SKUs go in two separate comma-joined headers; an empty set
        // gives an empty header value.
        request.header("X-KS-Tokens" to billingRepository.getOwnedSkuStrings().joinToString(","))
        request.header("X-KS-SKUs" to billingRepository.getOwnedSkus().joinToString(","))
        // Blocks until the response arrives, which is why this runs on the executor.
        val (sentRequest, response, responseResult) = request.responseString()
        // Only the URL of the request is logged, its headers carry credentials
        FileLogger.instance.logDebug("SearchTermsViewModel", "httpPost: ${sentRequest.url}, $response, $responseResult")

        responseResult.success { value ->
            try {
                val resultList = LinkedList<TermMatches>()
                val jsonObj = JsonParser.parseString(value).asJsonObject
                val gson = Gson()
                // Each result element needs search, terms and kanji fields; a missing one throws
                // and the whole response becomes an error.
                for (jo in jsonObj.getAsJsonArray("result").map { res -> res.asJsonObject }) {
                    val thisSearch = jo.get("search").asString
                    val terms = jo.getAsJsonArray("terms").map { term -> gson.fromJson(term, Term::class.java) }
                    val kanji = jo.getAsJsonArray("kanji").map { element -> gson.fromJson(element, Kanji::class.java) }
                    // A throw here lands in the catch below, though elements saved earlier stay
                    // saved.
                    App.db.termRepository.saveKanjiAndTerms(kanji, terms)
                    resultList.add(TermMatches(thisSearch, terms, kanji))
                }
                // postValue because this runs off the main thread.
                results.postValue(successResult(resultList))
            } catch (e: Exception) {
                FileLogger.instance.logException("SearchTermsViewModel", "Parsing json response", e)
                results.postValue(errorResult(e.toString()))
            }
        }
        responseResult.failure {
            // The error text is the Result's own string form.
            results.postValue(errorResult(responseResult.toString()))
        }
    }
    //endregion

    //region Public Methods
    fun searchInBackground(studyList: StudyList, search: String) {
        // One thread runs the searches one after the other, so the latest search's result comes last.
        executor.submit(Runnable { requestSearch(studyList, search) })
    }

    override fun onCleared() {
        // Searches already queued still run; new submissions are rejected.
        executor.shutdown()
    }
    //endregion
}
