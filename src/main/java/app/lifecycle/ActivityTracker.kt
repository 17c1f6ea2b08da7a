/*
 * Tracks the latest created or resumed activity through lifecycle callbacks, which take effect
 * only once registered on the Application.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/** Keeps the latest created or resumed activity. */
object ActivityTracker {

    /**
     * Weak, so tracking never keeps an activity alive; get() may return null.
     */
    var current: WeakReference<Activity>? = null

    @JvmField
    val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            current = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            current = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // The identity check keeps a newer activity current when an older one is destroyed
            // later.
            if (current?.get() === activity) current = null
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
