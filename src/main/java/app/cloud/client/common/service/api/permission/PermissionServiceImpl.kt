// The permission service: grants at once when the permission is held, else asks the host through the
// activity's result registry and runs granted or denied on its answer.
package app.cloud.client.common.service.api.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class PermissionServiceImpl : PermissionService {
    private var requestCount = 0

    override fun requestPermission(permission: String, granted: Runnable, denied: Runnable, activity: Activity) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            granted.run()
            return
        }
        lateinit var launcher: ActivityResultLauncher<String>
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "permission_${requestCount++}", ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            launcher.unregister()
            if (isGranted) granted.run() else denied.run()
        }
        launcher.launch(permission)
    }
}
