/*
 * A decoded promo: its SKU, target device, expiry date and raw code.
 */
package jp.selsadex.kanjisenpai.app.billing

import java.util.Date

data class PromoPurchase(
    val sku: String,
    val device: String,
    val expire: Date,
    val code: String
)
