/*
 * Keeps the promo purchases that are valid for this device and stores their raw codes, joined by
 * "@", in the "Promo" preferences file. The singleton loads and re-checks the stored codes through
 * parsePromoCode before it is published. addPromoCode checks a new code, adds it and rewrites the
 * whole stored list.
 */
package jp.selsadex.kanjisenpai.app.billing

import android.content.Context
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger

class PromoCodeDataSource private constructor() {
    private val promoCodes: MutableSet<PromoPurchase> = HashSet()

    private fun loadCodes() {
        val TAG = "PromoCodeDataSource"
        val load = "load"
        FileLogger.instance.logDebug(TAG, load)

        val file = "Promo"
        val prefs = App.instance.getSharedPreferences(file, Context.MODE_PRIVATE)

        val key = "codes"
        // A missing key gives "", which splits to [""] and then, once trailing empties are
        // dropped, to no codes; "A@B@" gives ["A", "B"].
        val codes = prefs.getString(key, "")!!

        val delimiter = "@"
        val codeList = codes.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() }

        // Codes that no longer parse, such as expired ones, are skipped here and so are left out
        // of the next saveCodes write.
        val purchases = codeList.mapNotNull { parsePromoCode(it) }
        promoCodes.addAll(purchases)
    }

    private fun saveCodes() {
        val file = "Promo"
        val prefs = App.instance.getSharedPreferences(file, Context.MODE_PRIVATE)

        val editor = prefs.edit()
        val key = "codes"
        val value = promoCodes.joinToString(separator = "@") { it.code }

        editor.putString(key, value)
        editor.apply()
    }

    fun getCodes(): Collection<String> {
        // Gives one SKU per stored promo, so two promos for the same SKU return it twice.
        return promoCodes.map { it.sku }
    }

    fun addPromoCode(promoCode: String): PromoPurchase? {
        val purch = parsePromoCode(promoCode)
        if (purch != null) {
            promoCodes.add(purch)
            saveCodes()
            return purch
        }
        return null
    }

    companion object {
        @Volatile
        private var instance: PromoCodeDataSource? = null

        fun getInstance(): PromoCodeDataSource =
            instance ?: synchronized(this) {
                val source = instance
                        ?: PromoCodeDataSource().also {
                    it.loadCodes()
                    instance = it
                }
                source
            }
    }
}
