/*
 * Reports whether the device runs Android Q (API 29) or newer.
 */
package com.zendazo.htmlviewer.utils

import android.os.Build

object VersionChecker {
    val isAndroidQOrAbove
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
