/*
 * Holds the game's app id for static access; MRGService.start sets the instance, and reading it
 * earlier throws UninitializedPropertyAccessException.
 */
package games.my.mrgs

interface MRGSApplication {
    val appId: String

    companion object {
        internal lateinit var instance: MRGSApplication

        @JvmStatic
        fun getInstance(): MRGSApplication = instance
    }
}
