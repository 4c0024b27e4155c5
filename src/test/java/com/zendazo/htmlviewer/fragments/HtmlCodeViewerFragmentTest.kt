/*
 * Drives the HTML viewer under Robolectric through three menu actions: picking an editor theme,
 * searching the shown code and saving the page. Each test opens a viewer on page with
 * fetchedPageViewer and picks a menu item with select. It then works the latest dialog, found
 * through ShadowDialog, and checks toasts, views and recorded calls. A save is split in two: save
 * plays the user's part up to the enqueued download, and finishDownload plays the system's part by
 * writing the file, setting the status and sending the completion broadcast.
 */
package com.zendazo.htmlviewer.fragments

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.tiagohm.codeview.Theme
import com.zendazo.htmlviewer.Downloads
import com.zendazo.htmlviewer.HtmlViewerActivity
import com.zendazo.htmlviewer.MainActivity
import com.zendazo.htmlviewer.R
import com.zendazo.htmlviewer.fetchedPageViewer
import com.zendazo.htmlviewer.pickFile
import com.zendazo.htmlviewer.recordCalls
import com.zendazo.htmlviewer.renderedCode
import com.zendazo.htmlviewer.select
import com.zendazo.htmlviewer.utils.AppPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HtmlCodeViewerFragmentTest {

    private val page = "<html>\n<p>saved page</p>\n</html>"

    /**
     * Runs the tasks queued on the main looper, so work posted there, such as delivering a
     * broadcast to its receiver, happens before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the message from the toast's own layout, because a toast shown with a custom view
     * carries no plain text for ShadowToast; the !! fails the test when the latest toast has no
     * view.
     */
    private fun customToastText() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tvToastMessage).text.toString()

    @Test
    fun themePickIsRenderedAndKeptForTheNextViewer() {
        val viewer = fetchedPageViewer(page)
        select(viewer, R.id.navEditorTheme)
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerViewTheme)
        // A RecyclerView only creates its rows once it is measured and laid out, and 5000 px of
        // height gives all five themes a row, so childCount can be checked against Theme.ALL.size.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvThemeName).text.toString() }
        assertEquals(Theme.ALL.size, names.size)
        val darkIndex = Theme.ALL.indexOfFirst { it.name == "atom-one-dark" }
        // The row shows the theme's name with its dashes as spaces and its first letter in
        // capitals: atom-one-dark is shown as Atom one dark.
        assertEquals("Atom one dark", names[darkIndex])
        val checked = (0 until list.childCount).filter { list.getChildAt(it).findViewById<ImageView>(R.id.imgChecked).visibility == View.VISIBLE }
        assertEquals(listOf(Theme.ALL.indexOf(Theme.DEFAULT)), checked)

        list.getChildAt(darkIndex).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(viewer.getString(R.string.str_wait_theme_applied), customToastText())
        assertTrue(renderedCode(viewer).contains("background:" + Theme.ALL[darkIndex].background))
        // A viewer opened after the pick also renders on the dark background, so the choice is
        // stored and not only applied to the open viewer.
        assertTrue(renderedCode(fetchedPageViewer(page)).contains("background:" + Theme.ALL[darkIndex].background))
        // Puts the stored theme back to the default's index, so a later viewer again starts with
        // only the default row checked.
        AppPreference(viewer).setEditorThemePosition(Theme.ALL.indexOf(Theme.DEFAULT))
    }

    @Test
    fun searchFindsStepsThroughHitsAndClears() {
        val viewer = fetchedPageViewer(page)
        // Logs calls on the viewer's code view as strings such as findAllAsync(page); below, only
        // those starting with find are compared.
        val calls = recordCalls(viewer.findViewById(R.id.codeViewer))
        select(viewer, R.id.navSearch)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnSearch).performClick()
        assertEquals(viewer.getString(R.string.str_enter_text_to_search), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.etSearch).setText("page")
        dialog.findViewById<Button>(R.id.btnSearch).performClick()
        val bar = viewer.findViewById<View>(R.id.layoutPageUpDown)
        assertEquals(View.VISIBLE, bar.visibility)
        viewer.findViewById<View>(R.id.imgPageUp).performClick()
        viewer.findViewById<View>(R.id.imgPageDown).performClick()
        viewer.findViewById<View>(R.id.imgClearFindFocus).performClick()
        // Up searches backwards as findNext(false) and down searches forwards as findNext(true);
        // clearing searches for an empty string, logged as findAllAsync().
        assertEquals(listOf("findAllAsync(page)", "findNext(false)", "findNext(true)", "findAllAsync()"), calls.filter { it.startsWith("find") })
        // Moving the looper clock on by one second runs tasks posted with a delay of up to that
        // long, before the bar is checked as hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, bar.visibility)
    }

    /** Asks to save the viewed page as [name] and gives the download that this starts. */
    private fun save(viewer: HtmlViewerActivity, name: String): Long {
        // Registers Downloads as the MediaStore provider, so the app's copy of a finished download
        // lands in Downloads.files, where the tests read it.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        select(viewer, R.id.navSaveHTML)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnDownlaod).performClick()
        assertEquals(viewer.getString(R.string.str_enter_valid_filename), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.etFileName).setText(name)
        dialog.findViewById<Button>(R.id.btnDownlaod).performClick()
        // A dialog is still up while the download runs; the latest dialog is gone only after
        // finishDownload delivers the completion.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val downloads = (viewer.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(DownloadManager.Query())
        // Reads every row of the download query and returns the last row's id; last() throws if no
        // download was enqueued.
        return downloads.use { generateSequence { if (it.moveToNext()) it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.last() }
    }

    /** Plays the system's part: the download ends with [status] and says so. */
    private fun finishDownload(viewer: HtmlViewerActivity, id: Long, status: Int, body: String) {
        val downloads = viewer.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(downloads).getRequest(id)
        // Writes the downloaded body under the fixed name saved.html in the app's external
        // Downloads folder, which is the name both tests save under.
        File(viewer.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "saved.html").writeText(body)
        // The status is set before the broadcast because the app's receiver decides between
        // success and failure when the completion arrives.
        shadowOf(request).setStatus(status)
        viewer.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    @Test
    fun saveCopiesTheDownloadedPageToDownloadsAndOffersToShareIt() {
        val viewer = fetchedPageViewer(page)
        val id = save(viewer, "saved")
        val request = shadowOf(shadowOf(viewer.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getRequest(id))
        assertEquals(viewer.findViewById<TextView>(R.id.tvToolbarTitle).text.toString(), request.uri.toString())
        finishDownload(viewer, id, DownloadManager.STATUS_SUCCESSFUL, page)

        val uri = Downloads.uriOf("saved")
        assertEquals(page, Downloads.files.getValue(uri).readText())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val snackbar = viewer.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        assertEquals(viewer.getString(R.string.str_share), (snackbar as Button).text.toString())
        snackbar.performClick()
        // The share intent is wrapped in a chooser, so the intent to check is the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(viewer).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // A second save is copied once: the first save's receiver is gone.
        val copies = Downloads.files.size
        finishDownload(viewer, save(viewer, "saved"), DownloadManager.STATUS_SUCCESSFUL, page)
        assertEquals(copies + 1, Downloads.files.size)
    }

    @Test
    fun saveReportsAFailedDownloadAndKnowsALocalFileIsSaved() {
        val viewer = fetchedPageViewer(page)
        finishDownload(viewer, save(viewer, "saved"), DownloadManager.STATUS_FAILED, "")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Due to some problem file is not downloaded", ShadowToast.getTextOfLatestToast())

        val local = pickFile(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "local.html", page)
        select(local, R.id.navSaveHTML)
        assertEquals("This file is already saved on your device", customToastText())
    }
}
