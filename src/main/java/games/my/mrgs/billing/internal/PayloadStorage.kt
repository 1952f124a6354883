/*
 * Remembers, per sku, the promo code and the user who was current when the purchase flow was
 * launched. getUserId prefers that stored user over the current one it is given.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSUsers
import java.util.concurrent.ConcurrentHashMap

/** What was saved for each sku when its purchase flow was launched, kept in memory. */
class PayloadStorage {
    private class Payload(val promoCode: String?, val userId: String?)

    /**
     * Keyed by sku alone, so a second launch for the same sku overwrites the first; entries are
     * never removed.
     */
    private val payloads = ConcurrentHashMap<String, Payload>()

    /** Keeps the promo code and the current user id; nothing reads the payload or transaction id back. */
    fun savePayload(sku: String, developerPayload: String?, transactionId: String?, promoCode: String?) {
        /**
         * Captured at launch, so setting another current user afterwards does not change what
         * getUserId returns for this sku.
         */
        val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse(null)
        payloads[sku] = Payload(promoCode, userId)
    }

    /** The user id kept when the flow for [sku] was launched, else [currentUserId]. */
    fun getUserId(sku: String, currentUserId: String): String = payloads[sku]?.userId ?: currentUserId

    /**
     * Null both when nothing was saved for the sku and when the flow was launched without a code.
     */
    fun getPromoCode(sku: String): String? = payloads[sku]?.promoCode
}
