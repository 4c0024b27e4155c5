/*
 * Shows the HTML held in Constant.webPageSourceCode in a code editor and saves the edited text
 * when the button is tapped. With isWebUrlToLoad true the user names a new file. Otherwise, on Q
 * and above, the opened file's name is reused with "_edited", and below Q the file at
 * Constant.htmlFilePath is overwritten. New files are written to a "Html viewer" folder in the
 * app's external Downloads directory and then copied into the public Downloads. strFileName
 * carries the name between these steps. An interstitial ad loads when the view is created, and if
 * it is present at save time, the success toast and back-stack pop wait until the ad is dismissed.
 */
package com.zendazo.htmlviewer.fragments

import android.Manifest
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendazo.htmlviewer.R
import com.zendazo.htmlviewer.utils.Constant
import com.zendazo.htmlviewer.utils.VersionChecker
import com.zendazo.htmlviewer.utils.toast
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

import de.zalrilor.kodeeditor.library.view.CodeEditorLayout

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * isWebUrlToLoad picks the save path: true asks for a new file name, false overwrites or
 * re-exports the file at Constant.htmlFilePath. It is kept in the arguments, so the framework can
 * recreate the fragment through the constructor without arguments.
 */
class HtmlCodeEditorFragment() :
    Fragment(R.layout.fragment_html_code_editor) {

    constructor(isWebUrlToLoad: Boolean) : this() {
        arguments = bundleOf("isWebUrlToLoad" to isWebUrlToLoad)
    }

    /**
     * Read on each access; requireArguments throws if the fragment has no arguments, so the flag
     * exists only when the Boolean constructor was used or the arguments were restored.
     */
    val isWebUrlToLoad get() = requireArguments().getBoolean("isWebUrlToLoad")

    private lateinit var codeEditorView: CodeEditorLayout


    /**
     * Base name without extension, such as "notes". The dialog or the source URI sets it, and
     * copyFileToDownloads then overwrites it with the name that is actually published.
     */
    var strFileName: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The load is started here so an ad can arrive before the user saves; the callbacks fill
        // mInterstitialAd later and asynchronously.
        loadInterstitialAd()

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        codeEditorView = view.findViewById(R.id.codeEditorView)
        codeEditorView.setShowMinimap(false)

        // The editor is a view, so the text is set on the main dispatcher; invokeOnCompletion
        // hides the progress bar once that coroutine ends, whether it completed or was cancelled.
        CoroutineScope(Dispatchers.Main).launch {
            codeEditorView.text = Constant.webPageSourceCode
        }.invokeOnCompletion {
            progressBar.visibility = View.GONE
        }

        val fab = view.findViewById<FloatingActionButton>(R.id.fabSaveCode)
        fab.setOnClickListener {
            val editedHtmlCode = codeEditorView.text
            // The edit is written back to the shared Constant before any branch, so it is kept
            // there even if the dialog is cancelled or the save fails.
            Constant.webPageSourceCode = editedHtmlCode
            if (isWebUrlToLoad) {
                // From Q on the flow goes straight on. Below Q it continues only from onGranted,
                // so without WRITE_EXTERNAL_STORAGE nothing is saved.
                if (VersionChecker.isAndroidQOrAbove) {
                    showFileNameDialog()
                } else {
                    Permissions.check(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
                        object : PermissionHandler() {
                            override fun onGranted() {
                                showFileNameDialog()
                            }
                        })
                }
            } else {
                if (VersionChecker.isAndroidQOrAbove) {
                    val uri = Uri.parse(Constant.htmlFilePath)
                    strFileName = Constant.getFileNameFromUri(uri, requireContext())!!
                    // The extension is cut off because saveHtmlFileNow adds ".html" again;
                    // "page.htm" becomes "page" and is saved as "page_edited". A name with no dot
                    // is kept whole.
                    strFileName = strFileName.substringBeforeLast(".")
                    saveHtmlFileNow(strFileName)
                } else {
                    Permissions.check(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
                        object : PermissionHandler() {
                            override fun onGranted() {
                                // Below Q the edit replaces the original file at its own path,
                                // using the text captured when the button was tapped, and no copy
                                // is made in Downloads.
                                val htmlFileToEdit = File(Constant.htmlFilePath)
                                saveEditedHtmlFileNow(editedHtmlCode, htmlFileToEdit)
                            }
                        })
                }
            }
        }
    }

    /**
     * Null until the load callback delivers an ad, and null again after a failed load or
     * onDestroy; the save paths test it to choose between showing the ad and finishing at once.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var mAdRequest: AdRequest? = null


    /**
     * One asynchronous load using the ad unit id from resources; a save made before it completes
     * takes the no-ad path.
     */
    private fun loadInterstitialAd() {
        mAdRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            requireContext(),
            getString(R.string.interstitial_ad),
            mAdRequest!!,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
    }

    private fun destroyInterstitialAd() {
        mInterstitialAd = null
        mAdRequest = null
    }

    /**
     * Overwrites htmlFileToEdit with htmlCode through an OutputStreamWriter in the platform
     * default charset, then shows the ad or confirms and leaves the screen.
     */
    internal fun saveEditedHtmlFileNow(htmlCode: String, htmlFileToEdit: File) {
        try {
            val fos = FileOutputStream(htmlFileToEdit)
            val ow = OutputStreamWriter(fos)
            // use() closes the writer, and the file under it, even if the write throws.
            ow.use { it.write(htmlCode) }
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(requireActivity())
            } else {
                Toast.makeText(requireContext(), "File is successfully saved", Toast.LENGTH_LONG)
                    .show()
                requireActivity().supportFragmentManager.popBackStack()
            }
            // The dismissal callback is attached after show() is called. Closing the ad is what
            // triggers the toast and the pop, so with an ad present the user leaves the screen
            // only after dismissing it.
            if (mInterstitialAd != null) {
                mInterstitialAd!!.fullScreenContentCallback = object :
                    FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        Toast.makeText(
                            requireContext(),
                            "File is successfully saved",
                            Toast.LENGTH_LONG
                        ).show()
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                }
            }
        } catch (e: IOException) {
            // On a write failure the user is told, and the screen stays open.
            Log.d("editorlog", "file error= " + e.message)
            toast(requireActivity(), "Error= ${e.message}")
        }
    }

    /**
     * The dialog ignores back presses and outside touches, so only Cancel, or Download with a
     * non-empty name, closes it. The typed text is used as is, and ".html" is added later.
     */
    internal fun showFileNameDialog() {
        val view =
            LayoutInflater.from(requireContext()).inflate(R.layout.layout_enter_filename_dialog, null)

        val etFileName = view.findViewById<EditText>(R.id.etFileName)
        val btnDownload = view.findViewById<Button>(R.id.btnDownlaod)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val builder = AlertDialog.Builder(requireContext())
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.setView(view)
        btnDownload.setOnClickListener {
            if (etFileName.text.toString().isNotEmpty()) {
                strFileName = etFileName.text.toString()
                saveHtmlFileNow(strFileName)
                alertDialog.dismiss()
            } else
                toast(requireActivity(), getString(R.string.str_enter_valid_filename))
        }
        btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    /**
     * Writes the editor's current text as UTF-8 bytes to "Html viewer/<name>.html" under the app's
     * external Downloads directory, replacing any file of that name, then publishes it. For
     * example, "report" gives "Html viewer/report.html". An IOException from the write or the copy
     * ends up in the error toast below.
     */
    private fun saveHtmlFileNow(strFileName: String) {
        // Create a new directory for the app
        val htmlSaveAppDir = File(
            requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "Html viewer"
        )
        if (!htmlSaveAppDir!!.exists()) {
            // mkdirs also creates any missing parent folders.
            htmlSaveAppDir.mkdirs()
        }

        // Create a new file for the downloaded HTML code
        val file = File(htmlSaveAppDir, "$strFileName.html")

        // Write the downloaded HTML code to the file
        try {
            val fos = FileOutputStream(file)
            fos.use { it.write(codeEditorView.text.toByteArray()) }
            // Copy the file to the Downloads folder
            copyFileToDownloads(file)
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("editorlog", "File saving error= " + e.message)
            toast(requireActivity(), "Error= ${e.message}")
        }
    }

    @Throws(IOException::class)
    private fun copyFileToDownloads(downloadedFile: File): Uri? {
        var downloadedUri: Uri? = null


        // Only the edit path adds the suffix: "notes" stays "notes" for a new page and becomes
        // "notes_edited" for an opened file, and the result replaces strFileName.
        strFileName = when (isWebUrlToLoad) {
            true -> {
                strFileName
            }

            false -> {
                "${strFileName}_edited"
            }
        }

        val resolver = requireActivity().contentResolver

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q (API 29) and higher versions
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, strFileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/html")
                // SIZE is taken from the app-side file written just before, so it matches the
                // bytes copied below.
                put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
            }
            val contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // insert creates a row in the public Downloads collection and returns its content URI,
            // or null if no row was made.
            downloadedUri = resolver.insert(contentUri, contentValues)
        } else {
            val downloadsDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, "${strFileName}.html")
            val authority = "${requireActivity().packageName}.provider"
            // Below Q the target is a File in public Downloads, exposed through the FileProvider
            // URI with authority "<package>.provider" so the same resolver-based copy below can
            // write to it.
            downloadedUri = FileProvider.getUriForFile(requireContext(), authority, file)

        }

        downloadedUri?.let { uri ->
            val outputStream: OutputStream? = resolver.openOutputStream(uri)
            outputStream.use { os ->
                val inputStream = BufferedInputStream(FileInputStream(downloadedFile.absoluteFile))
                val buffer = ByteArray(1024)
                var read: Int
                // The copy runs in 1024-byte chunks, and each write uses only the bytes actually
                // read, so the final partial chunk adds no stale bytes. The use blocks close both
                // streams even if an exception is thrown.
                inputStream.use {
                    while (inputStream.read(buffer, 0, buffer.size).also { read = it } != -1) {
                        os?.write(buffer, 0, read)
                    }
                }
                // Flushing happens before the ad or pop; os itself is closed when the outer use
                // block ends.
                os?.flush()
                // This is the same ad-or-finish sequence as saveEditedHtmlFileNow, with a message
                // naming the Download directory.
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(requireActivity())
                } else {
                    Toast.makeText(
                        requireContext(),
                        "File is successfully saved to Download directory",
                        Toast.LENGTH_LONG
                    ).show()
                    requireActivity().supportFragmentManager.popBackStack()
                }

                if (mInterstitialAd != null) {
                    mInterstitialAd!!.fullScreenContentCallback = object :
                        FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            Toast.makeText(
                                requireContext(),
                                "File is successfully saved to Download directory",
                                Toast.LENGTH_LONG
                            ).show()
                            requireActivity().supportFragmentManager.popBackStack()
                        }
                    }
                }
            }
        }
        return downloadedUri
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing here drops the ad references when the fragment instance is destroyed.
        destroyInterstitialAd()
    }

}
