/*
 * Makes the whole report inside the constructor, so creating the object is the action. The error
 * code is the store's response code, and no transaction is passed.
 */
package games.my.mrgs.billing.catappult.internal

/** Reports an OK answer that came with no purchases as a failure of the pending purchase. */
internal class PurchaseFailureTask(billing: CatappultBilling, responseCode: Int) {
    init {
        billing.notifyPurchaseFailure(responseCode, "Purchase answered OK with no purchases", null)
    }
}
