/*
 * Drives purchases through the Catappult billing and checks both the delegate's events and what
 * the payments server received. load clears events once the products arrive, so each test's
 * assertions see only purchase events. storeAnswers calls onPurchasesUpdated directly, as if the
 * store had answered, and waits for one more event.
 */
package games.my.mrgs.billing.catappult

import android.app.Activity
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.Purchase
import com.appcoins.sdk.billing.PurchasesUpdatedListener
import com.appcoins.sdk.billing.ResponseCode
import games.my.mrgs.MRGSUsers
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.catappult.internal.CatappultTransaction
import games.my.mrgs.billing.internal.BaseBilling
import games.my.mrgs.billing.internal.PurchaseRequest
import games.my.mrgs.billing.internal.ValidationResultV2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PurchaseTest : StartedSdk() {
    private fun load() {
        billing.loadProducts(setOf(BillingProduct("coins", "cons"), BillingProduct("vip", "subs")))
        waitUntil { events.isNotEmpty() }
        events.clear()
    }

    /**
     * Waits for the first event, so it must start with events empty, as it is after load.
     */
    private fun buy(sku: String, promoCode: String? = null) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        billing.purchaseItem(activity, PurchaseRequest(billing.getProduct(sku)!!, "payload", promoCode))
        waitUntil { events.isNotEmpty() }
    }

    /** Hands [purchases] to the billing as the store's answer, and waits for the event. */
    private fun storeAnswers(vararg purchases: Purchase?) {
        // Counting from the current size lets several answers be fed in a row, each waiting for
        // its own event; an answer with no purchases is passed as a null list, not an empty one.
        val size = events.size
        (billing as PurchasesUpdatedListener).onPurchasesUpdated(ResponseCode.OK.value, purchases.filterNotNull().ifEmpty { null })
        waitUntil { events.size > size }
    }

    /**
     * Builds a coins purchase with order id order-x; the state defaults to OK's value, and the
     * token may be null for the missing-token case.
     */
    private fun coins(token: String?, state: Int = ResponseCode.OK.value) =
        Purchase("order-x", "coins", "inapp", token, state, 0, null)

    @Test
    fun paidPurchaseIsValidatedByTheServerThenConsumed() {
        // Set before buying, so the payload saved at launch, and with it the request, names
        // user-7.
        MRGSUsers.getInstance().currentUserId = "user-7"
        // With pays set, the store's flow ends paid, which leads to validation.
        AppcoinsBillingClient.pays = true
        load()
        buy("coins", "PROMO")
        // single also asserts that the server got exactly one validation request.
        val sent = server.requests.single()
        // The transaction id is the order id, expected here to be "order-" followed by the token
        // the server validated.
        assertEquals(listOf("completed coins order-${sent.getString("purchaseToken")}"), events)
        val product = sent.getJSONObject("productParams")
        assertEquals("coins", product.getString("productId"))
        // Sent as 1.99, matching the catalog's "$1.99" for coins.
        assertEquals(1.99, product.getDouble("price"), 1e-9)
        assertEquals("USD", product.getString("currency"))
        assertEquals("user-7", sent.getJSONObject("user").getString("userId"))
        assertEquals("PROMO", sent.getString("promocode"))
        // The store owns nothing afterwards, so the purchase was consumed and not only validated.
        assertTrue(AppcoinsBillingClient.owned.isEmpty())
    }

    @Test
    fun unpaidPurchaseIsCanceled() {
        load()
        // Without AppcoinsBillingClient.pays set, the test expects the flow to end unpaid and the
        // delegate to hear canceled.
        buy("coins")
        assertEquals(listOf("canceled coins"), events)
    }

    @Test
    fun storeAnswersThatAreNoGoodPurchaseFail() {
        load()
        // Removing vip after loading keeps it available to getProduct but lets the store refuse
        // the purchase.
        AppcoinsBillingClient.catalog.remove("vip")
        buy("vip")
        // An OK answer with no purchases, expected as "failed 0 unknown".
        storeAnswers()
        // sword is sold but was never loaded, so it fails with UNKNOWN_PRODUCT 1001.
        storeAnswers(AppcoinsBillingClient.sell("sword", null))
        // A coins purchase whose state is 1 instead of OK is expected to fail with that code.
        storeAnswers(coins("token", state = 1))
        assertEquals(listOf("failed 4 vip", "failed 0 unknown", "failed 1001 sword", "failed 1 coins"), events)
    }

    @Test
    fun refusedValidationMissingTokenAndRefusedConsumeFail() {
        load()
        // No buy comes first; the answer alone leads to validation, and the test expects the
        // server to refuse the token "forged" with VALIDATION_FAILED 1002.
        storeAnswers(coins("forged"))
        // A valid answer built by hand lets consume be called without asking the server.
        val valid = ValidationResultV2(JSONObject("""{"valid":true}"""))
        (billing as BaseBilling).consume(billing.getProduct("coins")!!, CatappultTransaction(coins(null)), valid)
        // Waits for consuming a coins purchase with no token to fail, which the test expects as
        // code 6.
        waitUntil { events.size == 2 }
        (billing as BaseBilling).consume(billing.getProduct("coins")!!, CatappultTransaction(coins("forged")), valid)
        // "forged" was never sold, so the store owns no such purchase; consuming it is expected to
        // fail with code 8.
        waitUntil { events.size == 3 }
        assertEquals(listOf("failed 1002 coins", "failed 6 coins", "failed 8 coins"), events)
    }
}
