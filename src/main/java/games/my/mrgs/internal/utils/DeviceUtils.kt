/*
 * Answers device id questions from MRGSDevice's vendor id; each has method just tests its getter
 * for null.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.MRGSDevice

/**
 * The device's ids. The advertising and AppsFlyer ids come from ad services this module does not
 * hold, so they stay unknown here.
 */
object DeviceUtils {
    /**
     * Returns at once despite its name, because the vendor id was already read when MRGSDevice was
     * built.
     */
    fun getDeviceIdBlocking(): String? = getVendorId()

    fun hasAdvertisingId(): Boolean = getAdvertisingId() != null

    fun getAdvertisingId(): String? = null

    fun hasVendorId(): Boolean = getVendorId() != null

    fun getVendorId(): String? = MRGSDevice.getInstance().vendorId

    fun hasAppsFlyerId(): Boolean = getAppsFlyerId() != null

    fun getAppsFlyerId(): String? = null
}
