/*
 * Defines the billing API a game calls: check availability, load products, buy, restore, and hear
 * results through the delegate. The delegate is read on the UI thread when each event runs, while
 * the game may set it from any thread, hence volatile. The static instance is assigned only by
 * MRGService.start.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import games.my.mrgs.billing.internal.PurchaseRequest

/** The billing a game uses; MRGService.start creates it. */
abstract class MRGSBilling {
    /** Hears the results, on the UI thread. */
    @Volatile
    var delegate: MRGSBillingDelegate? = null

    /** Whether billing is ready now. */
    abstract fun isBillingAvailable(context: Context): Boolean

    /** Connects first when needed, then answers on the UI thread. */
    abstract fun isBillingAvailable(context: Context, callback: MRGSBillingAvailableCallback?)

    /** Loads the store's details of [items], the game's [MRGSBillingProduct]s. */
    abstract fun loadProducts(items: Set<*>)

    /** A product loaded by loadProducts, null when none has [sku]. */
    abstract fun getProduct(sku: String): MRGSBillingProduct?

    abstract fun purchaseItem(activity: Activity, request: PurchaseRequest)

    /** Reports the purchases the user owns as transactions. */
    abstract fun restorePurchases()

    /**
     * A fun interface, so Kotlin callers can pass a lambda, as the tests do.
     */
    fun interface MRGSBillingAvailableCallback {
        fun onAvailable(available: Boolean)
    }

    companion object {
        /**
         * Internal, so only this module assigns it; getInstance before MRGService.start throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var instance: MRGSBilling

        @JvmStatic
        fun getInstance(): MRGSBilling = instance
    }
}
