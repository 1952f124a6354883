package games.my.mrgs.internal

/** The addresses of the SDK's servers, on the base address the game starts the SDK with. */
class MRGSHost(private val paymentsBaseUrl: String) {
    /** Where the Catappult purchases of the app [appId] are validated. */
    fun paymentsCatappult(appId: String): String = "$paymentsBaseUrl/catappult/$appId/validate"
}
