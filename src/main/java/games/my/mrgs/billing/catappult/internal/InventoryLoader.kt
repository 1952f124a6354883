/*
 * Splits the game's items by store sku type, queries the client once per type, and hands the
 * joined details to callback, which the caller sets before calling load.
 */
package games.my.mrgs.billing.catappult.internal

import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.SkuDetails
import com.appcoins.sdk.billing.types.SkuType
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.utils.optional.Consumer

/** Loads the store's details of the game's [items], asking once for each SkuType. */
class InventoryLoader(private val client: AppcoinsBillingClient, private val items: Set<*>) {
    /**
     * When this is null, load still queries the store but drops the result.
     */
    var callback: Consumer<List<SkuDetails>>? = null

    fun load() {
        // The same mapping as a purchase: "cons" and "noncons" are in-app items, others subscriptions.
        val skusByType = items.map { it as MRGSBillingProduct }.groupBy(
            { if (it.productType == "cons" || it.productType == "noncons") SkuType.inapp else SkuType.subs },
            { it.sku }
        )
        // Groups keep the order in which their types first appear. For example, coins cons, vip
        // subs, ghost cons gives inapp [coins, ghost] and then subs [vip], so the details come
        // back as coins then vip, without ghost if the store lacks it.
        callback?.accept(skusByType.flatMap { (skuType, skus) -> client.querySkuDetails(skuType.toString(), skus) })
    }
}
