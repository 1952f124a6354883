/*
 * Queries the client's owned purchases once per sku type and hands the joined list, untyped, to
 * callback.
 */
package games.my.mrgs.billing.catappult.internal

import com.appcoins.sdk.billing.AppcoinsBillingClient
import games.my.mrgs.utils.optional.Consumer

/** Loads the purchases the user owns, of each of [skuTypes]. */
class ProductDetailsLoader(private val client: AppcoinsBillingClient, private val skuTypes: List<String>) {
    var callback: Consumer<List<*>>? = null

    fun load() {
        // Results come grouped by the order of skuTypes, not by the order in which the purchases
        // were made.
        callback?.accept(skuTypes.flatMap { client.queryPurchases(it) })
    }
}
