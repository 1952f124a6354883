/*
 * Reads the payments server's JSON answer once, at construction.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

/** The payments server's answer to a validation request. */
class ValidationResultV2(answer: JSONObject) {
    /**
     * False when "valid" is missing, so an empty answer {} counts as refused.
     */
    val isValid: Boolean = answer.optBoolean("valid")

    /** Why the purchase was refused; empty when it is valid. */
    val reason: String = answer.optString("reason")
}
