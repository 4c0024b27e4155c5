/*
 * Tests the screen opened by the main screen's web view entry with a fixed URL. The host WebView
 * loads nothing, so loadPage plays the page's start and finish through the screen's WebViewClient.
 * The print test swaps the engine through recordCalls and registers a proxy print manager that
 * records job names. Together the tests check the title, the stored theme choice, and printing
 * only once a page has finished.
 */
package com.zendazo.htmlviewer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.IPrintManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.zendazo.htmlviewer.utils.AppPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    /**
     * Never fetched: the host WebView only records it as the last loaded URL.
     */
    private val url = "https://example.com/page.html"

    private fun open(): WebViewActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        enterUrl(main, R.id.layoutWebView, url)
        // Read at once without waitFor, so the entry must start the screen during the submit
        // click.
        val intent: Intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    /** Plays the WebView's part: the page starts, with its title, and finishes loading. */
    private fun loadPage(activity: WebViewActivity) {
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Gives the WebView a current history entry for the screen to read when the load finishes.
        shadowOf(webView).pushEntryToHistory(url)
        val client = shadowOf(webView).webViewClient
        // Reported in the same order that a real load would use: started, then finished.
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
    }

    @Test
    fun webViewLoadsTheUrlAndShowsThePageTitle() {
        val activity = open()
        assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        loadPage(activity)
        assertEquals(url, activity.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
    }

    @Test
    fun modeChoiceIsKeptForTheNextPageAndDarkNeedsTheWebViewsSupport() {
        // Storing false as the default-theme flag means dark, so the dialog must open with dark
        // checked.
        AppPreference(RuntimeEnvironment.getApplication()).setWebViewTheme(false)
        open().findViewById<ImageView>(R.id.imgWebViewMode).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<RadioButton>(R.id.radioDarkTheme).isChecked)
        dialog.findViewById<RadioButton>(R.id.radioDefaultTheme).performClick()
        // Choosing a theme closes the dialog immediately.
        assertFalse(dialog.isShowing)

        // A new screen reads the stored choice, so default must now be checked.
        open().findViewById<ImageView>(R.id.imgWebViewMode).performClick()
        val next = ShadowDialog.getLatestDialog()
        assertTrue(next.findViewById<RadioButton>(R.id.radioDefaultTheme).isChecked)
        // This host's WebView has no force-dark, so the dark choice is refused and not kept.
        next.findViewById<RadioButton>(R.id.radioDarkTheme).performClick()
        assertEquals("Sorry, your device does not support this feature", ShadowToast.getTextOfLatestToast())
        assertTrue(AppPreference(next.context).isWebViewDefaultTheme())
    }

    @Test
    fun printWaitsForThePageThenHandsAJobToThePrintManager() {
        val jobs = mutableListOf<String>()
        // Only print calls are recorded, by their first argument, the job name; every call answers
        // null.
        val printService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, method, args ->
            if (method.name == "print") jobs += args[0] as String
            null
        } as IPrintManager
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager::class.java, printService)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_PRINTING, true)
        val activity = open()
        // As on a device, the activity's services see the activity as their context.
        ReflectionHelpers.callInstanceMethod<Unit>(activity.baseContext, "setOuterContext", ClassParameter.from(Context::class.java, activity))
        // Records every engine call. Only createPrintDocumentAdapter is answered, with an adapter
        // that does nothing; every other call goes to the original engine.
        val calls = recordCalls(activity.findViewById(R.id.webView)) { name, _ ->
            if (name != "createPrintDocumentAdapter") null else object : PrintDocumentAdapter() {
                override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, signal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {}
                override fun onWrite(pages: Array<out PageRange>?, file: ParcelFileDescriptor?, signal: CancellationSignal?, callback: WriteResultCallback?) {}
            }
        }
        val print = activity.findViewById<View>(R.id.fabPrint)
        print.performClick()
        // Before any page has finished loading, print only asks the user to wait and hands nothing
        // to the print manager.
        assertEquals("Please wait while the page completely load", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<String>(), jobs)
        // A page that has no title yet is named by its URL.
        val webView = activity.findViewById<WebView>(R.id.webView)
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", null)
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // This print, after a finish with no original URL, and the one after loadPage each submit
        // a job, both under the same name.
        print.performClick()
        loadPage(activity)
        print.performClick()
        assertEquals(listOf("HTML Viewer document", "HTML Viewer document"), jobs)
        // Exactly one adapter is requested for the URL per job.
        assertEquals(2, calls.count { it == "createPrintDocumentAdapter($url)" })
    }
}
