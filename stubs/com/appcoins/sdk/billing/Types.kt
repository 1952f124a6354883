// Stand-in for the AppCoins billing client's data types and listeners (see AppcoinsBillingClient).
package com.appcoins.sdk.billing

class BillingFlowParams(
    val sku: String,
    val skuType: String,
    val orderReference: String?,
    val developerPayload: String?,
    val origin: String?
)

/**
 * Unlike the real purchase class, this one has no signature or original JSON, so nothing built on
 * it can check a signature.
 */
class Purchase(
    val orderId: String,
    val sku: String,
    val itemType: String,
    val token: String?,
    val purchaseState: Int,
    val purchaseTime: Long,
    val developerPayload: String?
)

class SkuDetails(
    val itemType: String,
    val sku: String,
    val title: String,
    val description: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String
)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String?)
}

enum class ResponseCode(val value: Int) {
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8)
}
