/*
 * Pairs a purchased SKU with its token; equality compares both fields.
 */
package jp.selsadex.kanjisenpai.app.billing

data class CachedPurchase(val sku: String, val token: String)
