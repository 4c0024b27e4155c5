/*
 * Reads one column's string from the first row of a ContentResolver query. getPathFromColumn
 * builds a one-column projection, gets the cursor through getCursor, and returns an empty string
 * when nothing could be read.
 */
package br.com.prirenex.handlepathoz.utils

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import br.com.prirenex.handlepathoz.utils.extension.logE

object ContentUriUtils {

    fun getPathFromColumn(
        contentResolver: ContentResolver,
        uri: Uri,
        column: String,
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): String {
        // Stays empty when the query gives no cursor, the cursor has no rows, or a missing-column
        // error is swallowed.
        var result = ""
        val projection = arrayOf(column)
        try {
            // use closes the cursor even when reading throws.
            getCursor(
                contentResolver = contentResolver,
                uri = uri,
                projection = projection,
                selection = selection,
                selectionArgs = selectionArgs
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    result = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                            column
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // A missing column is only logged; any other error is rethrown
            if (e.message?.contains("column '$column' does not exist") != false) {
                // An exception with no message also lands here, because a null result of the safe
                // call is not equal to false.
                logE(this, "Error on gePathFromColumn: $column - ${e.message}")
            } else {
                throw e
            }
        }
        return result
    }

    /**
     * No sort order is passed, so with several matches the provider's default order decides which
     * row comes first.
     */
    fun getCursor(
        contentResolver: ContentResolver,
        uri: Uri,
        projection: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
    ): Cursor? =
        contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            null
        )
}
