// Stand-in for the AppCoins billing client's connection listener (see AppcoinsBillingClient).
package com.appcoins.sdk.billing.listeners

interface AppCoinsBillingStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}
