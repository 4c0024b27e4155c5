/*
 * Exercises the main screen under Robolectric. It covers the four entry labels and the ad banner,
 * and the URL dialog's paste, clear and validation. It also covers fetching a page into the code
 * viewer, picking a file into the viewer, the store link, and the refusals when no store app or
 * network is available. Pages come from a loopback server built by serve, and picked files come
 * from the Documents provider. Results that end on other threads are awaited with waitFor.
 */
package com.zendazo.htmlviewer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import android.net.ConnectivityManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.zendazo.htmlviewer.utils.Constant
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Built when the class is instantiated, so every test starts from a freshly set up activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun click(id: Int) = activity.findViewById<LinearLayout>(id).performClick()

    @Test
    fun startShowsTheFourEntriesAndTheBannerOnceConsentIsGathered() {
        // Each entry's label is read from its first child, which must be a TextView.
        val labels = listOf(R.id.layoutWebPageCode, R.id.layoutWebView, R.id.layoutLoadHtmlFile, R.id.layoutRateUs)
            .map { (activity.findViewById<LinearLayout>(it).getChildAt(0) as TextView).text.toString() }
        assertEquals(listOf("Web page code", "Web view", "Load HTML file", "Rate us"), labels)
        // The ads SDK is initialised only after consent: its callback puts the banner in place.
        assertTrue(activity.findViewById<FrameLayout>(R.id.layoutAdContainer).getChildAt(0) is AdView)
    }

    @Test
    fun webPageCodeFetchesThePageAndShowsItsNumberedLines() {
        // One page spans three lines and the other holds an entity, so both line numbering and
        // escaping are checked.
        for (page in listOf("<html>\n<p>first page</p>\n</html>", "<h1>second &amp; last</h1>")) {
            val url = serve(page)
            enterUrl(activity, R.id.layoutWebPageCode, url)
            val viewer = openedViewer(activity)
            assertEquals(url, viewer.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
            val html = renderedCode(viewer)
            // Each source line must appear as a table row numbered from 1, with its text
            // HTML-escaped. For example, the first page's second line must give 2 beside
            // &lt;p&gt;first page&lt;/p&gt;.
            page.lines().forEachIndexed { index, line ->
                assertTrue(html, html.contains("<td class=\"ln\">${index + 1}</td><td>${TextUtils.htmlEncode(line)}</td>"))
            }
            // The URL dialog that submitted this round's address must have closed by the time the
            // viewer is open.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            viewer.findViewById<View>(R.id.imgInfo).performClick()
            val info = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
            assertEquals("Where the app save html file?", info.text.toString())
            // Back must finish the viewer itself.
            viewer.onBackPressed()
            assertTrue(viewer.isFinishing)
        }
    }

    @Test
    fun loadHtmlFileOpensThePickedDocumentInTheViewer() {
        for ((name, text) in listOf("one.html" to "<p>one</p>", "two.htm" to "<p>two</p>\n<b>2</b>")) {
            val viewer = pickFile(activity, name, text)
            // Both the viewer's title and Constant.htmlFilePath hold the copy that HandlePathOz
            // made in the cache. The .htm name shows that the copy keeps the document's own name.
            val path = File(activity.cacheDir, "handlepathoz/$name").path
            assertEquals(path, viewer.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
            assertEquals(path, Constant.htmlFilePath)
            val html = renderedCode(viewer)
            text.lines().forEach { assertTrue(html, html.contains(TextUtils.htmlEncode(it))) }
        }
        // A cancelled pick must start nothing further.
        click(R.id.layoutLoadHtmlFile)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_CANCELED, null)
        // Runs whatever the cancelled result posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun urlDialogPastesClearsAndRefusesBadInput() {
        // An empty URL is refused with the valid-URL error, and the same dialog is reused for the
        // rest of the test.
        val dialog = enterUrl(activity, R.id.layoutWebPageCode, "")
        val field = dialog.findViewById<EditText>(R.id.editTextURL)!!
        assertEquals(activity.getString(R.string.str_enter_valid_url), field.error)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A clip holding a raw uri has no text, so the paste reports that nothing was copied.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://documents.test/page")))
        dialog.findViewById<LinearLayout>(R.id.layoutPasteURL)!!.performClick()
        assertEquals(activity.getString(R.string.str_no_url_is_copied), ShadowToast.getTextOfLatestToast())
        // Plain text is pasted unchanged even when it is not a URL; it is checked only on submit.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "not a url"))
        dialog.findViewById<LinearLayout>(R.id.layoutPasteURL)!!.performClick()
        assertEquals("not a url", field.text.toString())
        val clear = dialog.findViewById<ImageView>(R.id.imgClearEditText)!!
        // The clear button is visible while the field has text and hidden once the field is
        // emptied.
        assertEquals(View.VISIBLE, clear.visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The submit is refused with the invalid-URL error, and the dialog stays open.
        assertEquals(activity.getString(R.string.str_page_url_invalid), field.error)
        assertTrue(dialog.isShowing)
        clear.performClick()
        assertEquals("", field.text.toString())
        assertEquals(View.GONE, clear.visibility)
        // An empty text clip also counts as nothing copied.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", ""))
        dialog.findViewById<LinearLayout>(R.id.layoutPasteURL)!!.performClick()
        assertEquals(activity.getString(R.string.str_no_url_is_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webPageCodeReportsAFailedFetch() {
        // This address is expected to fail. Its error toast arrives from another thread, so
        // waitFor polls for it, and a message must follow the prefix.
        enterUrl(activity, R.id.layoutWebPageCode, "http://127.0.0.1:1/none.html")
        val error = waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Error= ") } }
        assertTrue(error, error.length > "Error= ".length)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun rateUsOpensTheStorePage() {
        click(R.id.layoutRateUs)
        assertEquals("market://details?id=com.zendazo.htmlviewer", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun rateUsAndTheUrlDialogRefuseWithoutAStoreOrANetwork() {
        // With checkActivities on, startActivity fails when no activity matches the store intent,
        // so the rate entry shows its no-app toast.
        shadowOf(activity.application).checkActivities(true)
        click(R.id.layoutRateUs)
        assertEquals("No app is able to perform this action", ShadowToast.getTextOfLatestToast())

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the rate entry shows the no-internet toast and starts nothing,
        // and the URL dialog also refuses to proceed.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        click(R.id.layoutRateUs)
        assertEquals("No internet connection found, Please Connect to the internet", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        enterUrl(activity, R.id.layoutWebPageCode, "http://127.0.0.1/")
        assertEquals(activity.getString(R.string.str_no_internet_connection), ShadowToast.getTextOfLatestToast())
    }
}
