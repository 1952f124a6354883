/*
 * Tracks whether the app is in the foreground by counting resumed activities through lifecycle
 * callbacks registered at construction, and keeps the MRGSHost given at start. isAppActive can
 * read the count from any thread.
 */
package games.my.mrgs.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import games.my.mrgs.MRGService
import java.util.concurrent.atomic.AtomicInteger

class MRGServiceImpl(application: Application, val host: MRGSHost) : MRGService {
    /**
     * Atomic because it is written on the UI thread and read from others.
     */
    private val resumedActivities = AtomicInteger()

    /**
     * During a switch from activity A to B, A pauses before B resumes: the count goes 1, 0, 1, so
     * isAppActive is briefly false.
     */
    override val isAppActive: Boolean
        get() = resumedActivities.get() > 0

    init {
        // Only resume and pause change the count; the other callbacks are required by the
        // interface and left empty.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumedActivities.incrementAndGet()
            }

            override fun onActivityPaused(activity: Activity) {
                resumedActivities.decrementAndGet()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
