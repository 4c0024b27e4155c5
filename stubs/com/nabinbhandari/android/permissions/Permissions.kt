// Stand-in for nabinbhandari's Android permissions library (not served here): a granted
// permission calls onGranted(), any other is asked for from the activity and onGranted() runs
// once the user grants it.
package com.nabinbhandari.android.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

abstract class PermissionHandler {
    abstract fun onGranted()
}

object Permissions {
    @JvmStatic
    fun check(context: Context, permission: String, rationale: String?, handler: PermissionHandler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted()
        } else if (context is ComponentActivity) {
            var launcher: ActivityResultLauncher<String>? = null
            launcher = context.activityResultRegistry.register(
                "permissions:$permission", ActivityResultContracts.RequestPermission()
            ) { granted ->
                launcher?.unregister()
                // A denial does nothing here; the library calls the handler's onDenied.
                if (granted) handler.onGranted()
            }
            launcher.launch(permission)
        }
    }
}
