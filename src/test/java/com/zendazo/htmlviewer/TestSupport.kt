package com.zendazo.htmlviewer

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import br.tiagohm.codeview.CodeView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress

/** Runs the main looper until [value] gives something, for work that ends on other threads. */
fun <T> waitFor(value: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Serves [page] once from a server on loopback and gives its URL. */
fun serve(page: String): String {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/page.html") { exchange ->
        val bytes = page.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}/page.html"
}

/** The HTML that the viewer's CodeView was last given. */
fun renderedCode(activity: android.app.Activity): String {
    shadowOf(Looper.getMainLooper()).idle()
    val codeView = activity.findViewById<CodeView>(R.id.codeViewer)
    return shadowOf(codeView).lastLoadDataWithBaseURL.data
}

/**
 * Plays a document provider: each document has a display name, a text and, when given, a
 * file path in its data column; a document without text cannot be opened.
 */
class Documents : ContentProvider() {
    class Document(val text: String?, val dataPath: String? = null)

    companion object {
        val documents = mutableMapOf<String, Document>()
        fun uri(name: String): Uri = Uri.parse("content://documents.test/$name")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val document = documents.getValue(uri.lastPathSegment!!)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME)
        val row = columns.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> uri.lastPathSegment
                else -> document.dataPath ?: throw IllegalArgumentException("column '$it' does not exist")
            }
        }
        return MatrixCursor(columns).apply { addRow(row) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val text = documents.getValue(uri.lastPathSegment!!).text ?: throw FileNotFoundException(uri.toString())
        val file = File.createTempFile("document", null).apply { writeText(text) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/html"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
