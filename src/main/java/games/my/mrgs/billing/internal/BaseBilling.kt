/*
 * Holds what every store's billing shares. Loaded products are cached by sku for getProduct.
 * validatePurchase asks the payments server through the subclass's request, then either hands a
 * valid purchase to the subclass's consume or reports a failure. Every delegate event goes through
 * tellDelegate, which posts to the UI thread, so work on background threads never calls the game
 * directly. Subclasses supply consume and the validation request, and call the notify methods to
 * finish each purchase.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** What every store's billing shares: the loaded products, validation and the delegate's events. */
abstract class BaseBilling(val name: String) : MRGSBilling() {
    /**
     * Concurrent because a load may land on a background thread while the game calls getProduct on
     * another; entries are added and never removed.
     */
    private val products = ConcurrentHashMap<String, MRGSBillingProduct>()
    /**
     * One store per billing, kept in memory only, so a new start begins with no saved payloads.
     */
    private val payloadStorage = PayloadStorage()

    /** Consumes a purchase the payments server found valid, and reports it. */
    abstract fun consume(product: MRGSBillingProduct, transaction: Transaction, validationResult: ValidationResultV2)

    /** The request that asks the payments server to validate a purchase. */
    abstract fun createValidationRequest(billingProduct: MRGSBillingProduct, billingTransaction: Transaction): HttpRequest

    override fun getProduct(sku: String): MRGSBillingProduct? = products[sku]

    fun getPayloadStorage(): PayloadStorage = payloadStorage

    /** Keeps [loaded] for getProduct and hands them to the delegate. */
    fun onProductsLoaded(loaded: List<MRGSBillingProduct>) {
        // A later load that returns the same sku replaces the earlier product; products missing
        // from that later load stay cached.
        loaded.forEach { products[it.sku] = it }
        // The delegate gets only this load's products, not the whole cache.
        tellDelegate { it.onProductsLoaded(loaded) }
    }

    /** Asks the payments server, blocking, whether the purchase is valid; a valid one is consumed. */
    fun validatePurchase(product: MRGSBillingProduct, transaction: Transaction) {
        // The HTTP call blocks, so this must run off the UI thread, where Android refuses network
        // access. Any exception from building, sending or parsing ends in the catch below, for
        // example an IOException for a non-2xx answer or a JSONException for a body that is not an
        // object.
        val result = try {
            ValidationResultV2(JSONObject(createValidationRequest(product, transaction).execute()))
        } catch (e: Exception) {
            MRGSLog.error("$name validation failed", e)
            val error = MRGSBillingError(MRGSBillingError.VALIDATION_FAILED, "Validation failed: ${e.message}")
            // A failure before any answer is reported with no validation result.
            notifyPurchaseFailed(error, product, transaction, null)
            return
        }
        // A valid answer goes to consume, which reports completion itself. An answer without
        // "valid": true, such as {"reason":"bad token"}, is refused with that reason in the error
        // text.
        if (result.isValid) {
            consume(product, transaction, result)
        } else {
            val error = MRGSBillingError(MRGSBillingError.VALIDATION_FAILED, "Validation refused: ${result.reason}")
            notifyPurchaseFailed(error, product, transaction, result)
        }
    }

    /**
     * consume calls this on success, so the game's completed callback receives the server's
     * answer.
     */
    fun notifyPurchaseConsumed(product: MRGSBillingProduct, transaction: Transaction, validationResult: ValidationResultV2) =
        tellDelegate { it.onPurchaseCompleted(product, transaction, validationResult) }

    fun notifyPurchaseFailed(
        error: MRGSError,
        product: MRGSBillingProduct,
        transaction: Transaction?,
        validationResult: ValidationResultV2?
    ) = tellDelegate { it.onPurchaseFailed(error, product, transaction) }

    fun notifyPurchaseCanceled(product: MRGSBillingProduct, transaction: Transaction?) =
        tellDelegate { it.onPurchaseCanceled(product, transaction) }

    fun onPurchasesRestored(transactions: List<Transaction>) = tellDelegate { it.onPurchasesRestored(transactions) }

    /**
     * The delegate is read when the posted event runs, not when it is posted; an event posted just
     * before the game sets the delegate still reaches it.
     */
    private fun tellDelegate(event: (MRGSBillingDelegate) -> Unit) =
        MRGSThreadUtil.runOnUiThread { delegate?.let(event) }
}
