package jp.selsadex.kanjisenpai.db

import android.text.TextUtils
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App

fun Term.loadMeaning(): Term {
    // An empty reading is taken to mean the word is already read as written.
    if (reading.isEmpty()) {
        reading = word
    }

    val translation = App.db.translationRepository.getTranslation("me", id)
    meanings = translation.translation.split("´".toRegex()).toTypedArray()
    // A translation without extra, as the fallback placeholder, gives one empty type.
    types = (translation.extra ?: "").split("´".toRegex()).toTypedArray()
    return this
}

fun Term.saveMeaning(): Term {
    App.db.translationRepository.saveTranslation(Translation(0, 0, "me", id, TranslationRepository.language,
            TextUtils.join("´", meanings),
            TextUtils.join("´", types)))
    return this
}

fun Term.hasLicense(): Boolean {
    val studyLists = App.db.studyListTable.allLists
    // User-created lists are licensed by their own sku, other lists by their audio sku.
    val activeListIds = studyLists.filter{
        (it.type == StudyList.Type.VOCABULARY) && (App.billingRepository.isSkuOwned(
                if(it.isUserCreated) it.sku else it.audioSku))
    }.map{it.id}

    // Counts the term in those lists; the free-media check only runs when it is in none.
    return App.db.studyListTable.countTermInLists(id, activeListIds) > 0
            || TermRepository.getFreeMediaFile(this) != null
}
