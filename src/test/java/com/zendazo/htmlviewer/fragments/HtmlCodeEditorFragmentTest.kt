/*
 * Tests the viewer's edit tab. The code is edited in CodeEditorLayout and saved through the
 * MediaStore, which the Downloads provider plays, and the editor then gives way to the code viewer
 * fragment. A fetched page asks for a file name before saving. A picked file is saved under its
 * own base name with _edited appended. A rotation keeps both the editor's text and the viewer
 * behind it.
 */
package com.zendazo.htmlviewer.fragments

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.zendazo.htmlviewer.Downloads
import com.zendazo.htmlviewer.HtmlViewerActivity
import com.zendazo.htmlviewer.MainActivity
import com.zendazo.htmlviewer.R
import com.zendazo.htmlviewer.fetchedPageViewer
import com.zendazo.htmlviewer.pickFile
import com.zendazo.htmlviewer.renderedCode
import com.zendazo.htmlviewer.select
import de.zalrilor.kodeeditor.library.view.CodeEditorLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HtmlCodeEditorFragmentTest {

    private val page = "<html>\n<p>before</p>\n</html>"
    private val edited = "<html>\n<p>after the edit</p>\n</html>"

    /** Opens the editor from the viewer, edits the code and taps save. */
    private fun editAndSave(viewer: HtmlViewerActivity) {
        // Registered under the MediaStore authority, so the save's insert and write reach
        // Downloads, which keeps a temporary file for each inserted uri.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        select(viewer, R.id.navEdit)
        val editor = viewer.findViewById<CodeEditorLayout>(R.id.codeEditorView)
        // The editor must start from the page's exact text.
        assertEquals(page, editor.text)
        editor.text = edited
        viewer.findViewById<View>(R.id.fabSaveCode).performClick()
    }

    /** The text saved into Downloads under [name]; the editor has handed back to the viewer. */
    private fun savedAs(viewer: HtmlViewerActivity, name: String): String {
        // Runs the save's posted work before the toast and the fragment are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("File is successfully saved to Download directory", ShadowToast.getTextOfLatestToast())
        assertTrue(viewer.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HtmlCodeViewerFragment)
        // uriOf takes the newest uri saved under the name, so the loop's repeated saves read their
        // own file.
        return Downloads.files.getValue(Downloads.uriOf(name)).readText()
    }

    @Test
    fun editedFetchedPageIsSavedUnderTheNameAskedFor() {
        val viewer = fetchedPageViewer(page)
        editAndSave(viewer)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnDownlaod).performClick()
        // Download with an empty name is refused with the enter-valid-filename toast.
        assertEquals(viewer.getString(R.string.str_enter_valid_filename), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.etFileName).setText("edited")
        dialog.findViewById<Button>(R.id.btnDownlaod).performClick()
        assertEquals(edited, savedAs(viewer, "edited"))
    }

    @Test
    fun editedLocalFileIsSavedUnderItsNameWithEdited() {
        // Both names must be saved as local_edited, with or without the .html extension.
        for (name in listOf("local.html", "local")) {
            val viewer = pickFile(Robolectric.buildActivity(MainActivity::class.java).setup().get(), name, page)
            editAndSave(viewer)
            assertEquals(edited, savedAs(viewer, "local_edited"))
        }
    }

    @Test
    fun editorAndTheViewerBehindItComeBackAfterARotation() {
        // The fetched page's viewer, built again from its intent to keep the controller.
        val controller = Robolectric.buildActivity(HtmlViewerActivity::class.java, fetchedPageViewer(page).intent).setup()
        select(controller.get(), R.id.navEdit)
        // recreate destroys the activity and builds it again, as a rotation does, while it is
        // showing the editor.
        val viewer = controller.recreate().get()
        // Lets the rebuilt activity's posted work run before the editor's text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(page, viewer.findViewById<CodeEditorLayout>(R.id.codeEditorView).text)
        viewer.onBackPressed()
        // Back returns from the editor to the viewer, which still renders the original page
        // HTML-escaped.
        assertTrue(renderedCode(viewer).contains("&lt;p&gt;before&lt;/p&gt;"))
    }
}
