package app.cloud.client.common.service.api.permission

import android.app.Activity

interface PermissionService {
    /** Runs [granted] when [permission] is held, else [denied]. */
    fun requestPermission(permission: String, granted: Runnable, denied: Runnable, activity: Activity)
}
