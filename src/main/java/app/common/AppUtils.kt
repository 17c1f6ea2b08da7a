package app.common

import android.app.Application
import android.content.Context
import app.core.common.activity.BaseActivity
import app.lifecycle.ActivityTracker
import com.netease.android.cloudgame.utils.findActivity

object AppUtils {

    private var prepared: Application? = null

    /** Registers the activity tracker once, so activities are tracked from here on. */
    @JvmStatic
    fun prepare(activity: BaseActivity) {
        if (prepared !== activity.application) {
            prepared = activity.application
            activity.application.registerActivityLifecycleCallbacks(ActivityTracker.callbacks)
        }
    }

    /** True while the host activity is being restored from saved state. */
    @JvmStatic
    fun isRestored(context: Context?) = (context?.findActivity() as? BaseActivity)?.restored == true
}
