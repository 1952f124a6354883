/*
 * Starts the SDK. start builds every singleton that the other classes read through getInstance, so
 * it must run before any of them is used. The service instance counts resumed activities and the
 * application instance keeps the app id. The device and users instances hold local facts, and the
 * billing is always the Catappult one.
 */
package games.my.mrgs

import android.app.Application
import android.content.Context
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.catappult.MRGSCatappultBillingParams
import games.my.mrgs.billing.catappult.internal.CatappultBilling
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.MRGServiceImpl

interface MRGService {
    /** True while an activity of the app is resumed. */
    val isAppActive: Boolean

    companion object {
        private lateinit var instance: MRGService

        @JvmStatic
        fun getInstance(): MRGService = instance

        /**
         * Starts the SDK for the game [appId]; [paymentsBaseUrl] is the base address of the
         * payments server that validates purchases. MRGSBilling.getInstance() then returns the
         * Catappult billing.
         */
        @JvmStatic
        fun start(context: Context, appId: String, paymentsBaseUrl: String, params: MRGSCatappultBillingParams) {
            // The application context keeps the singletons from holding an activity; the cast
            // throws ClassCastException if that context is not an Application.
            val application = context.applicationContext as Application
            // The lifecycle callbacks are registered here, so only resumes and pauses after start
            // reach isAppActive's count.
            instance = MRGServiceImpl(application, MRGSHost(paymentsBaseUrl))
            MRGSApplication.instance = MRGSApplicationImpl(application, appId)
            MRGSDevice.instance = MRGSDevice(application)
            MRGSUsers.instance = MRGSUsers()
            // Calling start again replaces every instance, so the new billing starts with no
            // delegate and no loaded products.
            MRGSBilling.instance = CatappultBilling(application, params)
        }
    }
}
