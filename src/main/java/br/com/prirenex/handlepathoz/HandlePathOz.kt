package br.com.prirenex.handlepathoz

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import br.com.prirenex.handlepathoz.model.PathOz
import br.com.prirenex.handlepathoz.utils.ContentUriUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException

/**
 * Resolves a uri to a file path off the main thread and answers the listener on the main thread.
 * A document with no path of its own is copied into a temporary folder of the cache.
 */
class HandlePathOz(private val context: Context, private val listener: HandlePathOzListener.SingleUri) {

    /**
     * The cache folder holds the copies; deleteTemporaryFiles removes all of them at once.
     */
    private val temporaryFolder = File(context.cacheDir, "handlepathoz")
    private val resolver = context.contentResolver

    /**
     * The result arrives later through the listener on the main thread. A failure gives an empty
     * path and the exception, and the failure is never thrown to the caller.
     */
    fun getRealPath(uri: Uri) {
        CoroutineScope(Dispatchers.Main).launch {
            // runCatching turns any failure into a result, so the listener is always called
            // exactly once.
            val result = withContext(Dispatchers.IO) { runCatching { resolvePath(uri) } }
            listener.onRequestHandlePathOz(PathOz(uri, result.getOrDefault("")), result.exceptionOrNull())
        }
    }

    /**
     * A file uri answers with its own path. Otherwise the data column is read, and when that gives
     * an empty string the document is copied.
     */
    private fun resolvePath(uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path ?: ""
        return ContentUriUtils.getPathFromColumn(resolver, uri, MediaStore.MediaColumns.DATA)
            .ifEmpty { copyToTemporaryFolder(uri) }
    }

    private fun copyToTemporaryFolder(uri: Uri): String {
        val name = ContentUriUtils.getPathFromColumn(resolver, uri, OpenableColumns.DISPLAY_NAME)
            .ifEmpty { uri.lastPathSegment ?: "document" }
        // This runs on every copy, because deleteTemporaryFiles removes the folder itself.
        temporaryFolder.mkdirs()
        // Only the last name segment is kept, so a name with slashes still lands directly in the
        // folder. A second document with the same name replaces the earlier copy.
        val file = File(temporaryFolder, File(name).name)
        // A provider that gives no stream counts as a missing file, so the listener gets a
        // FileNotFoundException.
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        // Both streams are closed even when copying fails part way.
        input.use { file.outputStream().use { output -> it.copyTo(output) } }
        return file.path
    }

    /** Removes the copies that resolving paths left in the cache. */
    fun deleteTemporaryFiles() {
        temporaryFolder.deleteRecursively()
    }
}
