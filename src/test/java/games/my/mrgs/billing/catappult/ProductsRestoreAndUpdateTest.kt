/*
 * Checks product loading, restoring purchases and the app update question against the catalog
 * StartedSdk sets up, reading the results from the delegate's events.
 */
package games.my.mrgs.billing.catappult

import com.appcoins.sdk.billing.AppcoinsBillingClient
import games.my.mrgs.billing.BillingProduct
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProductsRestoreAndUpdateTest : StartedSdk() {
    @Test
    fun loadsTheStoresProductsWithTheGamesTypes() {
        val ghost = BillingProduct("ghost", "cons")
        // Items come in set order, so the in-app group coins, sword, ghost is queried before the
        // subs group vip. ghost is not in the catalog and drops out, leaving coins, sword, vip.
        billing.loadProducts(setOf(BillingProduct("coins", "cons"), BillingProduct("sword", "noncons"), BillingProduct("vip", "subs"), ghost))
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded [coins, sword, vip]"), events)
        // The type comes from the game's item, not from the store, since only the game says
        // noncons.
        assertEquals("noncons", billing.getProduct("sword")!!.productType)
        assertEquals("Monthly VIP", billing.getProduct("vip")!!.description)
        assertNull(billing.getProduct("ghost"))
    }

    @Test
    fun restoreReportsOwnedInAppAndSubscriptionPurchases() {
        // vip is sold before coins, yet the restore lists coins first, because results follow the
        // sku types queried rather than the order of sale.
        AppcoinsBillingClient.sell("vip", null)
        AppcoinsBillingClient.sell("coins", null)
        billing.restorePurchases()
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("restored [coins, vip]"), events)
    }

    @Test
    fun checkAppUpdateAnswersTheStoresFlag() {
        val answers = LinkedBlockingQueue<Boolean>()
        // The answer comes on a background thread, so a blocking queue with a five-second poll
        // carries it back; a timeout yields null and fails the assertion.
        MRGSCatappultBilling.checkAppUpdate { answers.put(it) }
        assertEquals(false, answers.poll(5, SECONDS))
        AppcoinsBillingClient.updateAvailable = true
        MRGSCatappultBilling.checkAppUpdate { answers.put(it) }
        assertEquals(true, answers.poll(5, SECONDS))
    }
}
