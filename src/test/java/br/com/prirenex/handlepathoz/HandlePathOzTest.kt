/*
 * Drives HandlePathOz through each of its outcomes, using the Documents provider. A file uri gives
 * its own path, and a document with a data column gives that column. Any other document is copied
 * into the cache, and one that cannot be opened reaches the listener as an error. Every call goes
 * through resolve, which runs the main looper until the listener has answered.
 */
package br.com.prirenex.handlepathoz

import android.net.Uri
import android.os.Looper
import br.com.prirenex.handlepathoz.model.PathOz
import com.zendazo.htmlviewer.Documents
import com.zendazo.htmlviewer.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class HandlePathOzTest : HandlePathOzListener.SingleUri {

    private val context = RuntimeEnvironment.getApplication()
    private val handlePathOz = HandlePathOz(context, this)
    private var answer: Pair<PathOz, Throwable?>? = null

    init {
        // Registers the provider under the authority that Documents.uri builds, so HandlePathOz's
        // content resolver queries and opens reach it.
        Robolectric.setupContentProvider(Documents::class.java, "documents.test")
    }

    override fun onRequestHandlePathOz(pathOz: PathOz, tr: Throwable?) {
        // Resolving runs on the IO dispatcher, but the answer must come back on the main thread.
        assertEquals(Looper.getMainLooper(), Looper.myLooper())
        answer = pathOz to tr
    }

    private fun resolve(uri: Uri): Pair<PathOz, Throwable?> {
        // Cleared first so that waitFor cannot pick up the previous call's answer.
        answer = null
        handlePathOz.getRealPath(uri)
        return waitFor { answer }
    }

    @Test
    fun resolvesFileUrisDataColumnsAndCopiesOtherDocuments() {
        assertEquals("/sdcard/a.html", resolve(Uri.parse("file:///sdcard/a.html")).first.path)

        Documents.documents["indexed.html"] = Documents.Document("x", dataPath = "/storage/indexed.html")
        assertEquals("/storage/indexed.html", resolve(Documents.uri("indexed.html")).first.path)

        Documents.documents["copy.html"] = Documents.Document("<p>copy</p>")
        val (pathOz, error) = resolve(Documents.uri("copy.html"))
        assertNull(error)
        val copy = File(pathOz.path)
        // The copy's name comes from the display name column, which Documents fills with the uri's
        // last segment.
        assertEquals(File(context.cacheDir, "handlepathoz/copy.html"), copy)
        assertEquals("<p>copy</p>", copy.readText())
        handlePathOz.deleteTemporaryFiles()
        assertFalse(copy.exists())
    }

    @Test
    fun handsAFailureToTheListener() {
        Documents.documents["unreadable.html"] = Documents.Document(null)
        val (pathOz, error) = resolve(Documents.uri("unreadable.html"))
        assertTrue(error is FileNotFoundException)
        // On failure the path falls back to the empty string, not null.
        assertEquals("", pathOz.path)
    }
}
