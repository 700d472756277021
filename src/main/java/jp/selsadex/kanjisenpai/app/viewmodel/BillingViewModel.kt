/*
 * Gives screens access to the app-wide billing repository: premium status and expanded SKU lists
 * as LiveData, plus calls that start a purchase, restore purchases or reset the last purchase
 * result.
 */
package jp.selsadex.kanjisenpai.app.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.billing.BillingRepository

class BillingViewModel(application: Application) : AndroidViewModel(application) {
    val premiumState: LiveData<Boolean> = App.billingRepository.getPremiumStatus()

    /**
     * Recomputed through ExpandedSkuMapper each time the purchases LiveData emits.
     */
    val expandedSkus: LiveData<List<String>> = Transformations.map(App.billingRepository.getPurchasesLiveData(), ExpandedSkuMapper)

    val purchaseState: LiveData<BillingRepository.PurchaseFlowResult>
        get() = App.billingRepository.getPurchaseResult()

    fun purchase(activity: Activity, sku: String) {
        App.billingRepository.launchPurchaseFlow(activity, sku)
    }

    fun clearPurchaseState() {
        // Observers of purchaseState receive null after this.
        App.billingRepository.getPurchaseResult().value = null
    }

    fun restorePurchases() {
        App.billingRepository.queryPurchases()
    }

    /**
     * Reads the current owned set once; the answer is not observed for later changes.
     */
    fun isSkuOwned(sku: String): Boolean = App.billingRepository.getOwnedSkus().contains(sku)
}
