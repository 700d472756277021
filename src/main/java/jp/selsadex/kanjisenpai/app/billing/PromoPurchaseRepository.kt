package jp.selsadex.kanjisenpai.app.billing

import android.annotation.SuppressLint
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.RsaKeyCipher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The format of a promo code's expire date
private val promoCodeDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

/**
 * Parses a promo code, checks whether it can be applied.
 */
fun parsePromoCode(promoCode: String): PromoPurchase? {
    return decodePromoCode(promoCode)
}

/**
 * Converts a promo id to a promo of pattern:
 *
 * androidID, SKU, promoCodeDateFormat
 *
 * The promo id is encrypted before giving it out to the end user.
 */
@SuppressLint("DefaultLocale")
private fun decodePromoCode(str:String): PromoPurchase? {
    val TAG = "PromoPurchaseRepository"
    val dataSourceTag = "PromoCodeDataSource"
    // Keep only Base64 characters
    val cleanStr = str.replace(Regex("[^A-Za-z0-9+/=]"), "")
    // With no Base64 characters left there is nothing to decrypt.
    if (cleanStr.isEmpty()) {
        FileLogger.instance.logInfo(TAG, "No promo code")
        return null
    }
    try {
        FileLogger.instance.logInfo(TAG, String.format("Getting promo: (%d) %s", cleanStr.length, cleanStr))
        val inputStream = App.instance.resources.openRawResource(R.raw.key)
        val privateKey = RsaKeyCipher.readPrivateKey(inputStream)
        val result = RsaKeyCipher.decrypt(privateKey, str)
        if (result == null) {
            FileLogger.instance.logDebug(dataSourceTag, "Invalid promo code: ")
            return null
        }
        FileLogger.instance.logDebug(dataSourceTag, "Decoded promo code: $result")
        // The decrypted text is "device,sku,date"; with fewer than three fields the next line
        // throws and the catch returns null.
        val data = result.split(",".toRegex(), 0).dropLastWhile { it.isEmpty() }
        val promoCode = PromoPurchase(data[1], data[0], promoCodeDateFormat.parse(data[2]), str)

        // A code only applies on the device whose id it was issued for.
        if (promoCode.device != App.androidId) {
            return null
        }
        FileLogger.instance.logDebug(dataSourceTag, "Device matched")

        // Check if we expired
        val now = Date()
        // The date parses to midnight at the start of that day in the default time zone, so the
        // code stops working as that day begins.
        val compare = now.compareTo(promoCode.expire)

        if (compare > 0) {
            return null
        }
        FileLogger.instance.logInfo(dataSourceTag, "Expired passed")
        return promoCode
    } catch (e: Exception) {
        FileLogger.instance.logException(dataSourceTag, "toPromoCode", e)
        return null
    }
}
