/*
 * Checks that start yields the Catappult billing, that availability connects on demand, and that a
 * lost connection is restored only while an activity is resumed.
 */
package games.my.mrgs.billing.catappult

import android.app.Activity
import com.appcoins.sdk.billing.AppcoinsBillingClient
import games.my.mrgs.billing.catappult.internal.CatappultBilling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class StartAndConnectionTest : StartedSdk() {
    private val context = RuntimeEnvironment.getApplication()
    private val answers = mutableListOf<Boolean>()

    /**
     * The callback form is the one that connects; its answers are collected in the order they
     * arrive.
     */
    private fun askAvailable() = billing.isBillingAvailable(context) { answers.add(it) }

    @Test
    fun startGivesTheBillingWhichConnectsWhenAsked() {
        assertTrue(billing is CatappultBilling)
        // Nothing has connected yet, so the synchronous check answers false.
        assertFalse(billing.isBillingAvailable(context))

        askAvailable()
        waitUntil { answers.isNotEmpty() }
        assertEquals(listOf(true), answers)
        assertTrue(billing.isBillingAvailable(context))
    }

    @Test
    fun failedSetupAnswersFalseAndRunsTheQueuedActionOnce() {
        AppcoinsBillingClient.setupFails = true
        askAvailable()
        waitUntil { answers.isNotEmpty() }
        // Gives a second answer time to appear; there must be none, so answers stays [false].
        settle()
        assertEquals(listOf(false), answers)
        assertFalse(billing.isBillingAvailable(context))
    }

    @Test
    fun disconnectReconnectsOnlyWhileTheAppIsActive() {
        askAvailable()
        waitUntil { answers.isNotEmpty() }
        // With no activity resumed, isAppActive is false and the billing stays disconnected.
        AppcoinsBillingClient.disconnect()
        settle()
        assertFalse(billing.isBillingAvailable(context))

        askAvailable()
        waitUntil { answers.size == 2 }
        // setup drives the activity to resumed, which MRGServiceImpl counts, so the next
        // disconnect is followed by a reconnect.
        Robolectric.buildActivity(Activity::class.java).setup()
        AppcoinsBillingClient.disconnect()
        waitUntil { billing.isBillingAvailable(context) }
    }
}
