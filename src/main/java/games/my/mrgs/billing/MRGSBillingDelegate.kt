/*
 * The callbacks BaseBilling invokes. Each one is posted to the UI thread and skipped if no
 * delegate is set when it runs. The completed callback comes from notifyPurchaseConsumed and
 * carries the payments server's validation answer.
 */
package games.my.mrgs.billing

import games.my.mrgs.MRGSError
import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResultV2

/** What the game implements to hear the billing's results. */
interface MRGSBillingDelegate {
    fun onProductsLoaded(products: List<MRGSBillingProduct>)

    fun onPurchaseCompleted(product: MRGSBillingProduct, transaction: Transaction, result: ValidationResultV2)

    fun onPurchaseFailed(error: MRGSError, product: MRGSBillingProduct, transaction: Transaction?)

    fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: Transaction?)

    fun onPurchasesRestored(transactions: List<Transaction>)
}
