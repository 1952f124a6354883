// Stand-in for the AppCoins billing client's item types (see AppcoinsBillingClient).
package com.appcoins.sdk.billing.types

enum class SkuType {
    inapp,
    subs
}
