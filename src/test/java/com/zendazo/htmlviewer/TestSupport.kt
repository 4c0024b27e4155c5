package com.zendazo.htmlviewer

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import br.tiagohm.codeview.CodeView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileNotFoundException
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

/** Runs the main looper until [value] gives something, for work that ends on other threads. */
fun <T> waitFor(value: () -> T?): T {
    // 1500 rounds with a 10 ms sleep each, about 15 s plus idle time, before it times out.
    repeat(1500) {
        // Runs first, so main-thread callbacks posted by worker threads are delivered before
        // checking.
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Serves [page] once from a server on loopback and gives its URL. */
fun serve(page: String): String {
    // Port 0 takes any free port; the real one is read back from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Only /page.html is served; other paths get the server's own not-found answer.
    server.createContext("/page.html") { exchange ->
        val bytes = page.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        // The length counts UTF-8 bytes, not characters: "é" is one character but two bytes.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}/page.html"
}

/** Enters [url] in the URL dialog that the main screen's [entry] opens, and submits it. */
fun enterUrl(main: MainActivity, entry: Int, url: String): AlertDialog {
    main.findViewById<View>(entry).performClick()
    // The dialog the click just opened is the latest one.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.findViewById<EditText>(R.id.editTextURL)!!.setText(url)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    return dialog
}

/** Creates the viewer that [main] started. */
fun openedViewer(main: Activity): HtmlViewerActivity {
    // Waits because the intent may be started from another thread's result. Other started
    // activities are passed over.
    val intent = waitFor { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == HtmlViewerActivity::class.java.name } }
    return Robolectric.buildActivity(HtmlViewerActivity::class.java, intent).setup().get()
}

/** The viewer of [page], fetched from a server as the main screen's web page code entry does. */
fun fetchedPageViewer(page: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().let { main ->
    enterUrl(main, R.id.layoutWebPageCode, serve(page))
    openedViewer(main)
}

/** Picks the document [name] holding [text], playing the system picker, and gives the viewer. */
fun pickFile(main: MainActivity, name: String, text: String): HtmlViewerActivity {
    // Registered on every call, so any test can pick a file without setting up the provider
    // itself.
    Robolectric.setupContentProvider(Documents::class.java, "documents.test")
    Documents.documents[name] = Documents.Document(text)
    main.findViewById<View>(R.id.layoutLoadHtmlFile).performClick()
    val picker = shadowOf(main).nextStartedActivity
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
    assertEquals("text/html", picker.type)
    // Answers the picker as the system would, with the document's uri.
    shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Documents.uri(name)))
    return openedViewer(main)
}

/** Taps a bottom navigation item of the viewer. */
fun select(viewer: HtmlViewerActivity, item: Int) {
    viewer.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = item
    // Runs the main looper so the fragment change for the item takes effect.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The HTML that the viewer's CodeView was last given. */
fun renderedCode(activity: Activity): String {
    // Lets pending loads reach the CodeView before it is read.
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
        /**
         * Shared by every provider instance and every test, and keyed by the last path segment.
         */
        val documents = mutableMapOf<String, Document>()
        fun uri(name: String): Uri = Uri.parse("content://documents.test/$name")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val document = documents.getValue(uri.lastPathSegment!!)
        // Without a projection, only the display name is answered.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME)
        val row = columns.map {
            when (it) {
                // The display name is the last path segment.
                OpenableColumns.DISPLAY_NAME -> uri.lastPathSegment
                else -> document.dataPath ?: throw IllegalArgumentException("column '$it' does not exist")
            }
        }
        return MatrixCursor(columns).apply { addRow(row) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A document without text fails to open, as an unreadable one would.
        val text = documents.getValue(uri.lastPathSegment!!).text ?: throw FileNotFoundException(uri.toString())
        // Each open gets a fresh temp file with the text.
        val file = File.createTempFile("document", null).apply { writeText(text) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/html"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Stands for the MediaStore Downloads collection: each insert gets a file, kept by its uri. */
class Downloads : ContentProvider() {
    companion object {
        val files = mutableMapOf<Uri, File>()
        val names = mutableMapOf<Uri, String>()
        /**
         * The latest insert with that name wins. With no such insert it throws
         * NoSuchElementException.
         */
        fun uriOf(name: String) = names.entries.last { it.value == name }.key
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids count up from 1 by the number of files so far: the first insert gets id 1, the
        // second id 2.
        val item = ContentUris.withAppendedId(uri, files.size + 1L)
        files[item] = File.createTempFile("download", null)
        // The insert must carry a display name.
        names[item] = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        return item
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode))

    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/html"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Plays the WebView's part that this host leaves out: records each call to [webView] that
 * reaches its engine, and answers it with [answer], or as the host does where that gives null.
 */
fun recordCalls(webView: WebView, answer: (String, Array<out Any?>) -> Any? = { _, _ -> null }): List<String> {
    val calls = mutableListOf<String>()
    // The WebView passes its calls on to this engine object.
    val engine = ReflectionHelpers.getField<Any>(webView, "mProvider")
    val type = Class.forName("android.webkit.WebViewProvider")
    ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        calls += "${method.name}(${args.orEmpty().joinToString()})"
        // A non-null answer replaces the call. Otherwise the real engine handles it. The returned
        // list keeps growing with later calls.
        answer(method.name, args.orEmpty()) ?: method.invoke(engine, *args.orEmpty())
    })
    return calls
}
