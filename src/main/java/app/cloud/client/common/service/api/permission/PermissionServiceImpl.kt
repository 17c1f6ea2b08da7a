// Stand-in for the permission dialog: grants or denies by whether the permission is already held.
package app.cloud.client.common.service.api.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class PermissionServiceImpl : PermissionService {
    override fun requestPermission(permission: String, granted: Runnable, denied: Runnable, activity: Activity) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) granted.run() else denied.run()
    }
}
