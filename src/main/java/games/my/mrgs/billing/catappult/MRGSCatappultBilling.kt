package games.my.mrgs.billing.catappult

import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.catappult.internal.CatappultBilling
import games.my.mrgs.utils.optional.Consumer

/** The Catappult billing's calls beyond MRGSBilling. */
object MRGSCatappultBilling {
    /** Tells [updateAvailable], on a background thread, whether the store has an update of the app. */
    @JvmStatic
    fun checkAppUpdate(updateAvailable: Consumer<Boolean>) =
        (MRGSBilling.getInstance() as CatappultBilling).checkAppUpdate(updateAvailable)
}
