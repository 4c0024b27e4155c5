package br.com.prirenex.handlepathoz.model

import android.net.Uri

/** A uri and the file path it was resolved to. */
data class PathOz(val uri: Uri, val path: String)
