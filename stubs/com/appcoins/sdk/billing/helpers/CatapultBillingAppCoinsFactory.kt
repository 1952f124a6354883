// Stand-in for the AppCoins billing client's factory (see AppcoinsBillingClient).
package com.appcoins.sdk.billing.helpers

import android.content.Context
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.PurchasesUpdatedListener

/**
 * Builds the client from the listener alone and ignores the context and public key, which the
 * AppCoins factory uses when it builds its client.
 */
object CatapultBillingAppCoinsFactory {
    @JvmStatic
    fun BuildAppcoinsBilling(
        context: Context,
        base64PublicKey: String,
        listener: PurchasesUpdatedListener
    ): AppcoinsBillingClient = AppcoinsBillingClient(listener)
}
