package br.com.prirenex.handlepathoz.utils.extension

import android.util.Log

/** Logs an error under the caller's class name. */
fun logE(any: Any, message: String) {
    // The tag is the simple name of the runtime class, so a subclass logs under its own name.
    Log.e(any.javaClass.simpleName, message)
}
