/*
 * Moves work between threads: it posts actions to the main looper, or hands them to one shared
 * pool of background threads.
 */
package games.my.mrgs.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object MRGSThreadUtil {
    /**
     * A cached pool reuses idle threads and creates new ones when all are busy, so one blocking
     * task never holds up another.
     */
    private val background = Executors.newCachedThreadPool()

    /** Posts [action] to the UI thread. */
    @JvmStatic
    fun runOnUiThread(action: Runnable) {
        // Posting always defers the action, even when the caller is already on the UI thread.
        Handler(Looper.getMainLooper()).post(action)
    }

    @JvmStatic
    fun invokeInBackground(action: Runnable) {
        background.execute(action)
    }
}
