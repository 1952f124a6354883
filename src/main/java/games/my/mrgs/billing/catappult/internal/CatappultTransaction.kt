/*
 * Wraps a store Purchase; its order id serves as the transaction id the delegate sees.
 */
package games.my.mrgs.billing.catappult.internal

import com.appcoins.sdk.billing.Purchase
import games.my.mrgs.billing.internal.Transaction

class CatappultTransaction(val purchase: Purchase) : Transaction {
    override fun getTransactionId(): String = purchase.orderId
}
