package jp.selsadex.kanjisenpai.app.viewmodel

import androidx.arch.core.util.Function
import jp.selsadex.kanjisenpai.app.billing.CachedPurchase
import jp.selsadex.kanjisenpai.app.billing.expandedSkus
import jp.selsadex.kanjisenpai.app.billing.skus

/**
 * Maps the cached purchases to the expanded list of SKUs they grant.
 */
internal object ExpandedSkuMapper : Function<Set<CachedPurchase>, List<String>> {
    /**
     * An empty set of purchases maps to whatever the expansion yields for no SKUs.
     */
    override fun apply(input: Set<CachedPurchase>): List<String> {
        return input.skus.expandedSkus
    }
}
