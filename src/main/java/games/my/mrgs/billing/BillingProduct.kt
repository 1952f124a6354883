/*
 * A product the game names by sku and type, passed as an item of loadProducts before the store has
 * detailed it.
 */
package games.my.mrgs.billing

/** A product known by its sku, and the type the game gives it when it asks to load it. */
class BillingProduct @JvmOverloads constructor(
    override val sku: String,
    override val productType: String = ""
) : MRGSBillingProduct {
    /**
     * Always empty here; the store's text is on the CatappultProduct that getProduct returns after
     * loading.
     */
    override val description: String = ""
}
