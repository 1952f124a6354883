/*
 * Wraps the store's SkuDetails for one item together with the type the game gave that item.
 */
package games.my.mrgs.billing.catappult.internal

import com.appcoins.sdk.billing.SkuDetails
import games.my.mrgs.billing.MRGSBillingProduct

/** A product as the store details it, with the type the game gave it. */
class CatappultProduct(val skuDetails: SkuDetails, override val productType: String) : MRGSBillingProduct {
    /**
     * Reads through to the details on each access, so sku and description always match what the
     * store returned.
     */
    override val sku: String
        get() = skuDetails.sku

    override val description: String
        get() = skuDetails.description
}
