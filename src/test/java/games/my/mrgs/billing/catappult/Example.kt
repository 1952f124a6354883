/*
 * Walks through a game's whole use of the SDK under Robolectric against a local payments server.
 * It starts the SDK, sets a delegate, checks availability, loads products, buys coins, restores
 * purchases and asks for an app update, printing every answer. After each call, idle lets the
 * posted results run before the next step.
 */
package games.my.mrgs.billing.catappult

import android.app.Activity
import android.os.Looper
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.SkuDetails
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.internal.PurchaseRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payments.PaymentsServer

/** A game's part, under Robolectric; the test run leaves it out, the README's command runs it. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Fifty rounds of running the main looper and sleeping 10 ms give background work about half a
     * second to post its results.
     */
    private fun idle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    @Test
    fun run() = PaymentsServer().use { server ->
        AppcoinsBillingClient.addToCatalog(
            SkuDetails("inapp", "coins", "Coins", "A pile of coins", "$1.99", 1_990_000, "USD"),
            SkuDetails("subs", "vip", "VIP", "Monthly VIP", "$9.99", 9_990_000, "USD")
        )
        val context = RuntimeEnvironment.getApplication()
        // Must come before any billing call, since getInstance reads the instances set here.
        MRGService.start(context, "example-app", server.baseUrl, MRGSCatappultBillingParams("example-key"))
        val billing = MRGSBilling.getInstance()
        billing.delegate = PrintingDelegate { println("delegate: $it") }
        billing.isBillingAvailable(context) { println("billing available: $it") }
        idle()
        // ghost is not in the catalog, so the delegate is expected to hear only coins and vip.
        billing.loadProducts(setOf(BillingProduct("coins", "cons"), BillingProduct("vip", "subs"), BillingProduct("ghost", "cons")))
        idle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // getProduct returns null until loading has finished, so the !! relies on the idle after
        // the load.
        billing.purchaseItem(activity, PurchaseRequest(billing.getProduct("coins")!!))
        idle()
        billing.restorePurchases()
        idle()
        // Answers on a background thread, so the idle that follows gives it time to print.
        MRGSCatappultBilling.checkAppUpdate { println("app update available: $it") }
        idle()
    }
}
