package jp.selsadex.kanjisenpai.app.billing

import android.app.Activity
import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.canDownload
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.db.StudyListLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Account for purchases
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient.
 * Notifies interested parties of changes to purchases and prices
 */
class BillingRepository private constructor(private val application: Application) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * resId is a string resource to show the user. studyList is null when the purchased sku
     * matches no premium study list.
     */
    data class PurchaseFlowResult(val success: Boolean, val resId: Int, val studyList: StudyList?)

    private lateinit var playStoreBillingClient: BillingClient
    private val purchaseResult: MutableLiveData<PurchaseFlowResult> = MutableLiveData()
    /**
     * Starts as true and is only set from onBillingSetupFinished, so observers see true until
     * setup reports a failure.
     */
    private val premiumStatus = MutableLiveData(true)
    private val promoCodes = PromoCodeDataSource.getInstance()
    private val entitlements = PurchaseCache.getInstance()
    private val skuDetailsList = mutableListOf<SkuDetails>()

    /**
     * The list is computed once, on first use, so study lists loaded later are not included. The
     * three custom skus are always appended.
     */
    @get:JvmName("premiumSkuList")
    private val premiumSkus by lazy {
        StudyListLoader.getAvailableStudyLists().filter { it.isPremium }.map { it.sku } +
            listOf("custom_1", "custom_2", "custom_3")
    }

    companion object {
        @Volatile
        private var instance: BillingRepository? = null

        /**
         * Accesses the only instance or creates it if it is being used for the first time
         *
         * @param application Application - used for initialization only
         * @return BillingRepository - the new/existing local-only instance
         */
        fun getInstance(application: Application) =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance. @Volatile makes the assigned instance visible to
                // threads that read it outside the lock.
                instance ?: BillingRepository(application).also { instance = it }
            }
    }

    init {
        // Promo-code skus are added to the entitlements as soon as the repository exists, so
        // redeemed codes count as owned before Play Billing connects or answers.
        entitlements.addSkus(promoCodes.getCodes())
    }

    private fun verifySignature(purchase: Purchase): Boolean {
        return Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", purchase.originalJson, purchase.signature)
    }

    /** Starts the billing flow for the sku, if its details are known
     */
    fun launchPurchaseFlow(activity: Activity, sku: String) {
        FileLogger.instance.logInfo("BillingRepository", "launchBillingFlow sku $sku")
        // When the sku details for this sku have not been loaded yet, nothing happens and no
        // purchase result is published.
        val skuDetails = skuDetailsList.firstOrNull { it.sku == sku }
        skuDetails?.let { details ->
            launchBillingFlow(activity, details)
        }
    }

    // Launch the billing flow sheet
    private fun launchBillingFlow(activity: Activity, details: SkuDetails) {
        FileLogger.instance.logInfo("BillingRepository", "launchBillingFlow skuDetails $details")
        val purchaseParams =
            BillingFlowParams
                .newBuilder()
                .setSkuDetails(details).build()

        playStoreBillingClient.launchBillingFlow(activity, purchaseParams)
    }

    /**
     * Takes the valid purchases, caches them and acknowledges those that are not acknowledged yet.
     * Pending purchases are only logged
     *
     * @param purchases Set<Purchase> - set of purchases that have just been made
     */
    private fun processPurchases(purchases: Set<Purchase>) = CoroutineScope(Job() + Dispatchers.Default).launch {
        FileLogger.instance.logDebug("BillingRepository", "processPurchases called")
        val newValidPurchases = HashSet<Purchase>(purchases.size)
        FileLogger.instance.logDebug("BillingRepository", "processPurchases newBatch content $purchases")
        purchases.forEach { purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (verifySignature(purchase)) {
                    FileLogger.instance.logDebug("BillingRepository", "valid purchase: ${purchase.skus}")
                    newValidPurchases.add(purchase)
                } else {
                    FileLogger.instance.logDebug("BillingRepository", "NOT valid purchase: ${purchase.skus}")
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                FileLogger.instance.logDebug("BillingRepository", "Received a pending purchase of SKU: ${purchase.skus}")
            }
        }

        // Only purchases that are PURCHASED and pass the signature check reach the cache. Pending
        // and unverified purchases are left out entirely.
        val updatedPurchases = newValidPurchases.flatMap { p -> p.skus.map { CachedPurchase(it, p.purchaseToken) } }
        entitlements.updatePurchases(updatedPurchases, true)

        // acknowledge the purchases that have not been acknowledged
        val notAcknowledgedPurchases =
            newValidPurchases.filterNot { it.isAcknowledged }

        // Acknowledgement runs after the cache update, so a failed acknowledgement is only logged
        // and does not remove the entitlement already granted.
        acknowledgePurchases(notAcknowledgedPurchases)
    }

    //
    // Acknowledgement management
    //
    /**
     * Send a purchase acknowledgement to the billing client and track response
     *
     * @param purchases List<Purchase> - list of purchases to acknowledge
     */
    private fun acknowledgePurchases(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()

            playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    FileLogger.instance.logDebug("BillingRepository", "acknowledgeNonConsumablePurchasesAsync (${purchase.skus}) response is NOT_OK ${billingResult.debugMessage}")
                } else {
                    FileLogger.instance.logDebug("BillingRepository", "acknowledgeNonConsumablePurchasesAsync (${purchase.skus}) response is OK ${billingResult.debugMessage}")
                }
            }
        }
    }
    private fun querySkuDetails(skuType: String, skuList: List<String>) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(skuType).build()

        FileLogger.instance.logDebug("BillingRepository", "querySkuDetailsAsync for $skuType")
        playStoreBillingClient.querySkuDetailsAsync(params) { billingResult, skuDetails ->
            when {
                billingResult.responseCode != BillingClient.BillingResponseCode.OK -> FileLogger.instance.logError("BillingRepository", billingResult.debugMessage)
                !skuDetails.isNullOrEmpty() -> {
                    // A successful, non-empty reply replaces the whole list. A failed or empty
                    // reply keeps the details from the previous query.
                    skuDetailsList.clear()
                    skuDetailsList.addAll(skuDetails)
                }
            }
        }
    }
    /**
     * Contains all the premium study lists, with the prices known from the queried sku details
     *
     * @return List<StudyList>
     */
    fun getStudyListsWithPrices(): List<StudyList> =
        StudyListLoader.getAvailableStudyLists()
            .asSequence()
            .filter { it.isPremium }
            .map { studyList ->
                FileLogger.instance.logDebug("BillingRepository", "Getting price for $studyList")
                // Study lists without matching sku details keep whatever price, currency and
                // micros they already had.
                skuDetailsList.firstOrNull { it.sku == studyList.sku }?.let {
                    FileLogger.instance.logDebug("BillingRepository", "Setting price: ${it.price}, $studyList")
                    studyList.price = it.price
                    studyList.currency = it.priceCurrencyCode
                    studyList.priceAmountMicros = it.priceAmountMicros
                }
                studyList
            }
            .toList()

    /**
     * Contains the owned custom skus and the skus of the user created study lists
     *
     * @return List<String>
     */
    fun getAllSkus(): List<String> =
        getCustomSkus() + getStudyListsWithPrices().filter { it.isUserCreated }.map { it.sku }

    /**
     * Contains the skus of all the purchases the client owns
     *
     * @return List<String>
     */
    fun getOwnedSkus(): List<String> =
        getOwnedPurchases().skus.expandedSkus

    /**
     * Contains the tokens of all the study lists the client owns
     *
     * @return Collection<String>
     */
    fun getOwnedSkuStrings(): Collection<String> =
        getOwnedPurchases().tokens

    /**
     * Contains all the purchases made so far
     *
     * @return Collection<CachedPurchase>
     */
    fun getOwnedPurchases(): Collection<CachedPurchase> =
        entitlements.purchasesLiveData.value?.toList() ?: emptyList()

    /**
     * The cached purchases
     *
     * @return LiveData<Set<CachedPurchase>>  The livedata
     */
    fun getPurchasesLiveData(): LiveData<Set<CachedPurchase>> =
        entitlements.purchasesLiveData

    /**
     * Holds the result of the last purchase flow
     *
     * @return MutableLiveData<PurchaseFlowResult>  The livedata
     */
    fun getPurchaseResult(): MutableLiveData<PurchaseFlowResult> =
        purchaseResult

    /**
     * Returns whether client can access this list's sentences
     *
     * @return Boolean  True if this list's sentences are available
     */
    fun isSentencesUnlocked(studyList: StudyList): Boolean =
        if (studyList.type == StudyList.Type.VOCABULARY) isSkuOwned(studyList.sentencesSku) else false

    /**
     * Returns whether client can use audio for the study list
     *
     * @return Boolean  True if user can use audio for the study list
     */
    fun canUseAudio(studyList: StudyList): Boolean =
        if (studyList.type == StudyList.Type.VOCABULARY) isSkuOwned(studyList.audioSku) else false

    /**
     * Returns whether client has purchased the user created study list provided in parameter
     *
     * @return Boolean  True if the user created study list is purchased
     */
    fun isUserListPurchased(studyList: StudyList): Boolean =
        if (studyList.isUserCreated) isSkuOwned(studyList.sku) else false

    /**
     * Whether the client owns any sku
     *
     * @return Boolean
     */
    fun isPremium(): Boolean =
        getOwnedSkus().isNotEmpty()

    /**
     * Those are the custom study lists that are part of the purchases
     *
     * @return List<String>
     */
    private fun getCustomSkus(): List<String> =
        getOwnedSkus().filter { it.startsWith("custom_") }

    /**
     * Those are the premium study lists that are part of the purchases
     *
     * @return List<String>
     */
    fun getPremiumSkus(): List<String> =
        premiumSkus

    /**
     * Tells whether a study list is purchased (premium or custom)
     *
     * @return Boolean
     */
    fun isSkuOwned(sku: String): Boolean =
        sku == "FREE" || getOwnedSkus().asSequence().contains(sku)

    /**
     * If set true, client is successfully connected to Play Billing, false otherwise
     *
     * @return MutableLiveData<Boolean>
     */
    fun getPremiumStatus(): MutableLiveData<Boolean> =
        premiumStatus

    /**
     * Records the promo code and gives access to the skus it unlocks
     *
     * @param promoCode String  The promo code
     * @return Boolean  True promo code has been successfully recorded
     */
    fun redeemPromoCode(promoCode: String): Boolean {
        val code = promoCodes.addPromoCode(promoCode)
        entitlements.addSkus(promoCodes.getCodes())
        // The promo-code skus are re-added whether or not this code was accepted. The result only
        // reflects whether addPromoCode returned a code.
        return code != null
    }

    /**
     * Starts connection with the BillingClient if it is not ready
     *
     * @return Boolean  True if a connection attempt was started
     */
    private fun connectToBillingService(): Boolean {
        FileLogger.instance.logDebug("BillingRepository", "connectToPlayBillingService")
        // startConnection is skipped while the client is ready, to avoid overlapping connection
        // attempts. The return value tells whether an attempt was started.
        return if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            true
        } else {
            false
        }
    }

    // Set up or restore connection
    private fun startBillingConnection() {
        FileLogger.instance.logDebug("BillingRepository", "connectToPlayBillingService")

        // Every call builds a fresh client. This instance receives both purchase updates and
        // connection state callbacks.
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        connectToBillingService()
    }

    fun startConnections() {
        FileLogger.instance.logDebug("BillingRepository", "startDataSourceConnections")
        startBillingConnection()
    }

    // Queries the owned in-app purchases and processes them
    fun queryPurchases() {
        FileLogger.instance.logDebug("BillingRepository", "queryPurchasesAsync called")
        // The set drops duplicate purchases before processing.
        val purchaseResult = HashSet<Purchase>()

        // This call returns its result directly. A null purchase list is treated as no purchases,
        // and an empty set is still processed.
        val result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        FileLogger.instance.logDebug("BillingRepository", "queryPurchasesAsync INAPP results: ${result.purchasesList?.size}")
        result.purchasesList?.let { purchaseResult.addAll(it) }

        processPurchases(purchaseResult)
    }

    //
    // Listeners
    //
    //
    // PurchasesUpdatedListener interface
    //
    /**
     * Receives the result of a purchase flow, processes the purchases and publishes the
     * outcome through the purchase result livedata.
     *
     * @param billingResult clientobject containing the response code of the query
     * @param purchases the purchases that have been made
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Only the first purchase's sku is used to find the study list. When purchases is null or
        // empty, itemId and studyList are both null.
        val itemId = purchases?.firstOrNull()?.skus?.firstOrNull()
        val studyList = getStudyListsWithPrices().firstOrNull { it.sku == itemId }

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.let { processPurchases(it.toSet()) }
                // A known study list that cannot be downloaded gets the license message. Every
                // other successful case, including an unknown list, gets the content message.
                val resId = if (studyList != null && !studyList.canDownload()) R.string.license_bought else R.string.content_bought
                purchaseResult.postValue(PurchaseFlowResult(true, resId, studyList))
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // A reconnection is attempted, but this flow is still reported as failed. The user
                // has to start the purchase again.
                connectToBillingService()
                purchaseResult.postValue(PurchaseFlowResult(false, R.string.purchase_failed, studyList))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                FileLogger.instance.logDebug("BillingRepository", billingResult.debugMessage)
                purchaseResult.postValue(PurchaseFlowResult(false, R.string.purchase_already_owned, studyList))
                // The cache is refreshed from Play so that an item reported as already owned shows
                // up as owned locally.
                queryPurchases()
            }
            else -> FileLogger.instance.logInfo("BillingRepository", billingResult.debugMessage).also {
                purchaseResult.postValue(PurchaseFlowResult(false, R.string.purchase_failed, studyList))
            }
        }
    }

    //
    // Top-level BillingClientStateListener interface
    //
    /**
     * Once connected, queries the sku details of the premium skus and the owned purchases
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            premiumStatus.postValue(true)
            FileLogger.instance.logDebug("BillingRepository", "onBillingSetupFinished successfully")
            querySkuDetails(BillingClient.SkuType.INAPP, getPremiumSkus())
            queryPurchases()
        } else {
            // A failed setup starts no retry here. Later connection attempts come only from
            // disconnection or a disconnected purchase flow.
            premiumStatus.postValue(false)
            FileLogger.instance.logDebug("BillingRepository", billingResult.debugMessage)
        }
    }

    /**
     * In case of disconnection, tries restarting the connection
     */
    override fun onBillingServiceDisconnected() {
        FileLogger.instance.logDebug("BillingRepository", "onBillingServiceDisconnected")
        // Reconnects only if the client is not ready. A successful reconnect queries sku details
        // and purchases again through onBillingSetupFinished.
        connectToBillingService()
    }
}
