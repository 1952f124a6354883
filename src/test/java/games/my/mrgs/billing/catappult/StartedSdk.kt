/*
 * Provides the setup shared by all billing tests. PrintingDelegate turns each delegate callback
 * into a short line. Before every test, StartedSdk resets the store client, fills its catalog,
 * starts a payments server and the SDK, and collects the lines into events. Delegate events are
 * posted to the main looper, which Robolectric runs only when idled, so waitUntil and settle idle
 * it in a loop while background threads work.
 */
package games.my.mrgs.billing.catappult

import android.os.Looper
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.SkuDetails
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.catappult.internal.CatappultTransaction
import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResultV2
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payments.PaymentsServer

/** Hands the delegate's events, as text, to [sink]. */
class PrintingDelegate(private val sink: (String) -> Unit) : MRGSBillingDelegate {
    /**
     * Lists the skus in the order received, for example "loaded [coins, sword, vip]".
     */
    override fun onProductsLoaded(products: List<MRGSBillingProduct>) = sink("loaded ${products.map { it.sku }}")

    override fun onPurchaseCompleted(product: MRGSBillingProduct, transaction: Transaction, result: ValidationResultV2) =
        sink("completed ${product.sku} ${transaction.getTransactionId()}")

    /**
     * Keeps only the code and the sku, which are what the tests compare.
     */
    override fun onPurchaseFailed(error: MRGSError, product: MRGSBillingProduct, transaction: Transaction?) =
        sink("failed ${error.errorCode} ${product.sku}")

    override fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: Transaction?) = sink("canceled ${product.sku}")

    /**
     * Casts every transaction to CatappultTransaction, so a restore must report only Catappult
     * ones.
     */
    override fun onPurchasesRestored(transactions: List<Transaction>) =
        sink("restored ${transactions.map { (it as CatappultTransaction).purchase.sku }}")
}

/** Starts the payments stand-in and the SDK as a game does, on a store that sells coins, a sword and vip. */
@RunWith(RobolectricTestRunner::class)
abstract class StartedSdk {
    /**
     * Written by delegate events, which run on the main looper, the same thread the tests read it
     * on.
     */
    protected val events = mutableListOf<String>()
    protected lateinit var server: PaymentsServer
    protected val billing: MRGSBilling
        get() = MRGSBilling.getInstance()

    @Before
    fun startSdk() {
        // Runs first, because the client's catalog and flags are static and would otherwise carry
        // over between tests.
        AppcoinsBillingClient.reset()
        AppcoinsBillingClient.addToCatalog(
            SkuDetails("inapp", "coins", "Coins", "A pile of coins", "$1.99", 1_990_000, "USD"),
            SkuDetails("inapp", "sword", "Sword", "A sharp sword", "$4.99", 4_990_000, "USD"),
            SkuDetails("subs", "vip", "VIP", "Monthly VIP", "$9.99", 9_990_000, "USD")
        )
        server = PaymentsServer()
        // A fresh start in each test replaces every singleton, so no delegate or product carries
        // over from an earlier test.
        MRGService.start(RuntimeEnvironment.getApplication(), "app-1", server.baseUrl, MRGSCatappultBillingParams("key"))
        // Set right after start and before any test call, so no event is missed.
        billing.delegate = PrintingDelegate { events.add(it) }
    }

    @After
    fun stopServer() = server.close()

    /** Runs the UI thread's work until [condition] holds, while background work goes on. */
    protected fun waitUntil(condition: () -> Boolean) {
        // 500 rounds of 10 ms give about five seconds before the test fails with the events so
        // far.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idling, so events posted up to this point are counted.
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out; events: $events")
    }

    /** Runs the UI thread's work for a while, for checks that nothing more happens. */
    protected fun settle() {
        // 20 rounds, about 200 ms, with no condition that stops early.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
