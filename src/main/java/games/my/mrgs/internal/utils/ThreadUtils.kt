/*
 * Forwards background work to MRGSThreadUtil's shared pool.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.utils.MRGSThreadUtil

object ThreadUtils {
    fun invokeInBackground(action: Runnable) = MRGSThreadUtil.invokeInBackground(action)
}
