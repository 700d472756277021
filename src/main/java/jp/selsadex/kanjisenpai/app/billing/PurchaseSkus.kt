/*
 * Extension properties that turn purchase collections into SKU or token lists in iteration order,
 * and expand the audio bundle SKU.
 */
package jp.selsadex.kanjisenpai.app.billing

import jp.selsadex.kanjisenpai.app.App

val Collection<String>.expandedSkus: List<String>
    get() {
        val purchased = ArrayList<String>()

        forEach { sku ->
            // The audio bundle stands for all premium SKUs
            if (sku == "jlpt_ALL_audio") {
                val audioSkus = App.billingRepository.getPremiumSkus()
                purchased.addAll(audioSkus)
            } else {
                // Other SKUs are kept as given, and duplicates are not removed.
                purchased.add(sku)
            }
        }
        return purchased
    }

val Collection<CachedPurchase>.skus: List<String>
    get() = map { it.sku }

val Collection<CachedPurchase>.tokens: List<String>
    get() = map { it.token }
