/*
 * Logs one debug line per purchase outcome through MRGSLog; nothing is counted or sent anywhere.
 */
package games.my.mrgs.billing

import games.my.mrgs.MRGSLog

/** Records the purchase events in the log. */
object BillingMetrics {
    fun logPurchasedEvent() = MRGSLog.d("BillingMetrics: purchased")

    fun logCanceledEvent() = MRGSLog.d("BillingMetrics: canceled")

    fun logFailedEvent() = MRGSLog.d("BillingMetrics: failed")

    fun logConsumingFailedEvent() = MRGSLog.d("BillingMetrics: consuming failed")
}
