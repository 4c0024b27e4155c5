// Stand-in for nabinbhandari's Android permissions library (not served here): a granted
// permission calls onGranted(), any other is asked for from the activity.
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

abstract class PermissionHandler {
    abstract fun onGranted()
}

object Permissions {
    @JvmStatic
    fun check(context: Context, permission: String, rationale: String?, handler: PermissionHandler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted()
        } else if (context is Activity) {
            ActivityCompat.requestPermissions(context, arrayOf(permission), 0)
        }
    }
}
