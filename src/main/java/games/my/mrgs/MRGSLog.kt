/*
 * Writes the SDK's debug and error lines to Logcat under the single tag "MRGS", adding the
 * throwable's stack trace to errors.
 */
package games.my.mrgs

import android.util.Log

object MRGSLog {
    private const val TAG = "MRGS"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }
}
