/*
 * Holds the purchase set in memory and mirrors it into purchasesLiveData for observers.
 * updatePurchases only grows the set, by union, and can persist it. loadCachedPurchases runs once,
 * when the singleton is created, and replaces the set with what was stored. Only SKUs are stored:
 * they are comma-joined and passed through FileStreamUtil with a key that includes App.instanceId,
 * so reloaded purchases carry the token "?".
 */
package jp.selsadex.kanjisenpai.app.billing

import android.util.Base64
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.preference.PreferenceManager
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.FileStreamUtil

/**
 * Caches purchases in memory and persists their SKUs encrypted in the preferences.
 */
class PurchaseCache private constructor() {
    private var purchases: Set<CachedPurchase> = emptySet()
    val purchasesLiveData: MutableLiveData<Set<CachedPurchase>> = MutableLiveData(purchases)
    private val mapping = Transformations.map(purchasesLiveData) { it.map { it.sku } }

    private fun savePurchases() {
        val key = "cc2eca89b2c0e8320695292a503a73a9" + App.instanceId

        val skus = purchases.joinToString(",") { it.sku }
        val encrypted = FileStreamUtil.encrypt(key, skus)
        // save to shared preference
        val prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)

        val edit = prefs.edit()

        edit.putString("purchaseCache", encrypted)
        edit.apply()
    }

    fun updatePurchases(newPurchases: Collection<CachedPurchase>, save: Boolean) {
        val TAG = "PurchaseCache"
        
        FileLogger.instance.logDebug(TAG, "insert: $newPurchases")

        // Equality includes the token, so an existing (a, "?") plus a new (a, "t1") gives two
        // entries; if nothing new is added, nothing is posted or saved.
        val union: Set<CachedPurchase> = HashSet(newPurchases) + purchases
        if (union != purchases) {
            purchases = union
            // postValue may be called from any thread, and observers receive the value on the main
            // thread.
            purchasesLiveData.postValue(purchases)
            if (save) {
                savePurchases()
            }

            FileLogger.instance.logDebug(TAG, "updated: $purchases")
        }
    }

    fun addSkus(newPurchases:  Collection<String>) {
        val purchases = newPurchases.map { CachedPurchase(it, "?") }
        updatePurchases(purchases, false)
    }

    fun loadCachedPurchases() {
        val TAG = "PurchaseCache"
        
        val key = "cc2eca89b2c0e8320695292a503a73a9" + App.instanceId

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
        val string = prefs.getString("purchaseCache", "")!!

        val decrypted = FileStreamUtil.decrypt(key, string, Base64.NO_WRAP)

        val list = decrypted.split(",".toRegex()).dropLastWhile { it.isEmpty() }

        val purchases = list.map { CachedPurchase(it, "?") }
        // Replaces the current set rather than merging into it; duplicate SKUs collapse here
        // because every token is "?".
        this.purchases = purchases.toSet()

        // live data
        purchasesLiveData.value = this.purchases

        FileLogger.instance.logDebug(TAG, "loadCached: ${this.purchases}")
    }

    companion object {
        @Volatile
        private var instance: PurchaseCache? = null

        fun getInstance(): PurchaseCache =
            instance ?: synchronized(this) {
                val cache = instance ?: PurchaseCache().also {
                    it.loadCachedPurchases()
                    instance = it
                }
                cache
            }
    }
}
