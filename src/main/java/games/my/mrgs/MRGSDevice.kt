/*
 * Reads the device's locale country and its ANDROID_ID once, when MRGService.start builds the
 * object, and serves both through a static instance.
 */
package games.my.mrgs

import android.content.Context
import android.provider.Settings

class MRGSDevice internal constructor(context: Context) {
    /** The country of the device's locale, such as "US". */
    val country: String = context.resources.configuration.locales[0].country

    /** The id this app's signing key is given on this device, null when unknown. */
    internal val vendorId: String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    companion object {
        internal lateinit var instance: MRGSDevice

        @JvmStatic
        fun getInstance(): MRGSDevice = instance
    }
}
