/*
 * The id a purchase is known by to the game; it may be null.
 */
package games.my.mrgs.billing.internal

interface Transaction {
    fun getTransactionId(): String?
}
