/*
 * Receives the store's details and rebuilds them as CatappultProducts that carry the game's types,
 * then passes them to BaseBilling, which caches them.
 */
package games.my.mrgs.billing.catappult.internal

import com.appcoins.sdk.billing.SkuDetails
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.BaseBilling
import games.my.mrgs.utils.optional.Consumer

/** Turns the store's details into products carrying each item's type, and hands them to [billing]. */
class InventoryCallback(private val billing: BaseBilling, private val items: Set<*>) : Consumer<List<SkuDetails>> {
    override fun accept(t: List<SkuDetails>) {
        // Every item must be an MRGSBillingProduct or the cast throws; if two items share one sku,
        // the later item's type wins.
        val productTypes = items.associate { (it as MRGSBillingProduct).sku to it.productType }
        // Every sku in the details must be among the items, since getValue throws otherwise; skus
        // the store lacks are simply absent from the result.
        billing.onProductsLoaded(t.map { CatappultProduct(it, productTypes.getValue(it.sku)) })
    }
}
