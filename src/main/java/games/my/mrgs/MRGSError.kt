/*
 * Pairs an error code with its text; the billing hands these to the delegate when a purchase
 * fails.
 */
package games.my.mrgs

open class MRGSError(val errorCode: Int, val errorText: String) {
    override fun toString(): String = "MRGSError(code=$errorCode, text=$errorText)"
}
