/*
 * Language-aware access to translations. Reads fall back from the current language to any language
 * and then to a placeholder. Saves insert a row or overwrite the one with the same type, object
 * and language.
 */
package jp.selsadex.kanjisenpai.db

import jp.selsadex.kanjisenpai.app.App

class TranslationRepository : BaseDao() {
    companion object {
        /**
         * Shared by all instances: every later lookup and save uses whatever value it holds at
         * that time.
         */
        var language = "en"
    }

    fun getTranslation(type: String, termId: Long): Translation {
        val translation = App.instance
                .dataBase
                .translationDao
                .findByTypeTermIdLang(type, termId, language)
        if (translation != null) {
            return translation
        }
        // Fallback to the first row in any language for this type and id; no order is imposed.
        val translations: List<Translation> = App.instance.dataBase.translationDao
                .listByTypeAndTermId(type, termId)
        if (translations.isNotEmpty()) {
            return translations[0]
        }
        // The placeholder is not stored: it has id 0 and a null extra.
        return Translation(0, 0, type, termId, language, "NO TRANSLATION!", null)
    }

    fun insertTranslation(translation: Translation): Long {
        translation.timestamp = BaseDao.now()
        translation.id = App.instance.dataBase.translationDao.insert(translation)
        return translation.id
    }

    /**
     * A -1 from the insert means a row with the same type, object and language exists. That row is
     * fetched, and its id is copied so the update overwrites it.
     */
    fun saveTranslation(translation: Translation): Long {
        if (insertTranslation(translation) != -1L) {
            return translation.id
        }
        translation.timestamp = BaseDao.now()
        val existing = App.instance.dataBase.translationDao
                .findByTypeTermIdLang(translation.type, translation.termId, translation.lang)!!
        translation.id = existing.id
        App.instance.dataBase.translationDao.update(translation)
        return translation.id
    }
}
