/*
 * Defines the billing error codes. 1001 and 1002 are the SDK's own codes, while CatappultError
 * passes the store's response code through unchanged and prefixes its message with "Catappult: ".
 */
package games.my.mrgs.billing

import games.my.mrgs.MRGSError

class MRGSBillingError(code: Int, message: String) : MRGSError(code, message) {
    companion object {
        /** A purchase of a product that was never loaded. */
        const val UNKNOWN_PRODUCT = 1001

        /** The payments server refused the purchase, or could not be asked. */
        const val VALIDATION_FAILED = 1002

        /** An error the Catappult store answered with its response [code]. */
        fun CatappultError(code: Int, message: String) =
            MRGSBillingError(code, "Catappult: $message")

        /**
         * Builds an UNKNOWN_PRODUCT error with the sku in its text, for example "Unknown product:
         * sword" for a sku that was never loaded.
         */
        fun unknownProduct(sku: String) =
            MRGSBillingError(UNKNOWN_PRODUCT, "Unknown product: $sku")
    }
}
