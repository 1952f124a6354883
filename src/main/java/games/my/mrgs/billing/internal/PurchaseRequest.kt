/*
 * Bundles what one purchase needs: the loaded product, an optional developer payload and promo
 * code, and a transaction id generated for each request.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct
import java.util.UUID

/** A game's request to buy [product], a product the billing has loaded. */
class PurchaseRequest @JvmOverloads constructor(
    private val product: MRGSBillingProduct,
    private val developerPayload: String? = null,
    promoCode: String? = null
) {
    /**
     * A random UUID made at construction, so two requests for the same product carry different
     * ids.
     */
    private val transactionId = UUID.randomUUID().toString()
    /**
     * The promo code is kept only inside PurchaseParams; null means none was given.
     */
    private val purchaseParams = PurchaseParams(promoCode)

    fun getProduct(): MRGSBillingProduct = product

    fun getTransactionId(): String = transactionId

    fun getDeveloperPayload(): String? = developerPayload

    fun getPurchaseParams(): PurchaseParams = purchaseParams

    class PurchaseParams(val promoCode: String?)
}
