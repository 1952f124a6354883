// Stand-in for the AppCoins billing client: an in-memory store with a catalog that the example
// and tests fill through its own calls, and the purchases it has sold. It never charges anyone:
// a flow ends unpaid (canceled) unless a test's own call sets `pays`.
package com.appcoins.sdk.billing

import android.app.Activity
import com.appcoins.sdk.billing.listeners.AppCoinsBillingStateListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AppcoinsBillingClient(private val purchasesListener: PurchasesUpdatedListener) {
    private var stateListener: AppCoinsBillingStateListener? = null

    var isReady = false
        private set

    val isAppUpdateAvailable: Boolean
        get() = updateAvailable

    fun startConnection(listener: AppCoinsBillingStateListener) {
        stateListener = listener
        clients.addIfAbsent(this)
        isReady = !setupFails
        listener.onBillingSetupFinished(if (isReady) ResponseCode.OK.value else ResponseCode.BILLING_UNAVAILABLE.value)
    }

    /** The outcome comes through the listener after this has returned, as from a payment screen. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (catalog[params.sku]?.itemType != params.skuType) {
            return ResponseCode.ITEM_UNAVAILABLE.value
        }
        Thread {
            Thread.sleep(PAYMENT_SCREEN_MILLIS)
            if (pays) {
                purchasesListener.onPurchasesUpdated(ResponseCode.OK.value, listOf(sell(params.sku, params.developerPayload)))
            } else {
                purchasesListener.onPurchasesUpdated(ResponseCode.USER_CANCELED.value, null)
            }
        }.start()
        return ResponseCode.OK.value
    }

    /**
     * Despite the name, the listener is called on the caller's thread before this returns; the
     * real client consumes asynchronously.
     */
    fun consumeAsync(token: String, listener: ConsumeResponseListener) {
        val consumed = owned.removeIf { it.token == token }
        listener.onConsumeResponse(if (consumed) ResponseCode.OK.value else ResponseCode.ITEM_NOT_OWNED.value, token)
    }

    fun querySkuDetails(skuType: String, skus: List<String>): List<SkuDetails> =
        skus.mapNotNull { catalog[it] }.filter { it.itemType == skuType }

    fun queryPurchases(skuType: String): List<Purchase> = owned.filter { it.itemType == skuType }

    companion object {
        private const val PAYMENT_SCREEN_MILLIS = 200L
        private val clients = CopyOnWriteArrayList<AppcoinsBillingClient>()
        val catalog = mutableMapOf<String, SkuDetails>()
        val owned = CopyOnWriteArrayList<Purchase>()
        /** Purchase token to sku, for every purchase the store has sold. */
        val sold = ConcurrentHashMap<String, String>()
        var pays = false
        var setupFails = false
        var updateAvailable = false

        fun addToCatalog(vararg details: SkuDetails) = details.forEach { catalog[it.sku] = it }

        fun sell(sku: String, developerPayload: String?): Purchase {
            val token = UUID.randomUUID().toString()
            val purchase = Purchase("order-$token", sku, catalog.getValue(sku).itemType, token,
                ResponseCode.OK.value, System.currentTimeMillis(), developerPayload)
            sold[token] = sku
            owned.add(purchase)
            return purchase
        }

        /** Drops every connection, as a stopped store service would. */
        fun disconnect() = clients.forEach {
            it.isReady = false
            it.stateListener?.onBillingServiceDisconnected()
        }

        fun reset() {
            clients.clear(); catalog.clear(); owned.clear(); sold.clear()
            pays = false; setupFails = false; updateAvailable = false
        }
    }
}
