/*
 * Defines what every product exposes: the store sku, the type the game gave it, and a description.
 */
package games.my.mrgs.billing

interface MRGSBillingProduct {
    val sku: String

    /** "cons", "noncons" or "subs". */
    val productType: String

    val description: String
}
