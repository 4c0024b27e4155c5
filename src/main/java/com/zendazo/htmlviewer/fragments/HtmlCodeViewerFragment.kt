/*
 * Shows the page source held in Constant.webPageSourceCode in a syntax-highlighted CodeView, with
 * a bottom bar that opens the editor, picks a theme, saves the page or searches the code. Saving
 * runs in order: a file-name dialog, then a DownloadManager download into app-specific storage,
 * then a broadcast receiver that copies the finished file into the public Downloads and offers to
 * share it. The download step sets strFileName, downloadedFilePath and downloadManager, and the
 * receiver reads them, so the receiver only works after a save has started. A non-cancelable
 * loading dialog opens with the view and closes when highlighting finishes.
 */
package com.zendazo.htmlviewer.fragments

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.tiagohm.codeview.CodeView
import br.tiagohm.codeview.Language
import br.tiagohm.codeview.Theme

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar
import com.zendazo.htmlviewer.R
import com.zendazo.htmlviewer.WebViewActivity
import com.zendazo.htmlviewer.adapter.ThemeAdapter
import com.zendazo.htmlviewer.utils.AppPreference
import com.zendazo.htmlviewer.utils.Constant
import com.zendazo.htmlviewer.utils.VersionChecker
import com.zendazo.htmlviewer.utils.customToast
import com.zendazo.htmlviewer.utils.toast
import com.zendazo.htmlviewer.utils.uncheckAllItems
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

/**
 * The page URL and isURLToLoad are kept in the arguments, so the framework can recreate the
 * fragment through the constructor without arguments.
 */
class HtmlCodeViewerFragment() : Fragment(R.layout.fragment_html_code_viewer), CodeView.OnHighlightListener, ThemeAdapter.ThemeListener {

    /**
     * Stores both values in the arguments bundle, under the keys the getters below read, so they
     * survive the fragment being recreated.
     */
    constructor(strWebPageURL: String, isURLToLoad: Boolean) : this() {
        arguments = bundleOf("pageURL" to strWebPageURL, "isURLToLoad" to isURLToLoad)
    }

    /**
     * requireArguments throws when the fragment has no arguments, and the non-null assertion
     * throws when the "pageURL" key is absent.
     */
    private val strWebPageURL get() = requireArguments().getString("pageURL")!!
    /**
     * getBoolean returns false when the key is absent.
     */
    private val isURLToLoad get() = requireArguments().getBoolean("isURLToLoad")
    private lateinit var codeViewer: CodeView
    /**
     * Set only by the file-name dialog and read by copyFileToDownloads. Reading it before a name
     * has been entered throws UninitializedPropertyAccessException.
     */
    private lateinit var strFileName: String
    /**
     * Set by the load callback when an ad arrives, and set back to null when loading fails or the
     * fragment is destroyed.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null

    private lateinit var coordinateLayout: CoordinatorLayout

    /**
     * The previous/next bar for search results. The search dialog makes it visible and the clear
     * button slides it away.
     */
    internal lateinit var layoutPageUpDown: LinearLayout

    /**
     * The app-specific path that the DownloadManager writes to. The completion receiver opens this
     * path to copy the file.
     */
    private lateinit var downloadedFilePath: String

    private lateinit var loadingDialog: AlertDialog
    private lateinit var fileSavingDialog: AlertDialog
    private lateinit var themeDialog: AlertDialog

    /**
     * Assigned only when a download is enqueued. The receiver queries this instance, so it must
     * not run before a save has started.
     */
    private lateinit var downloadManager: DownloadManager

    /**
     * Returning true marks the tapped item as selected. Any branch that does not return early
     * falls through to the final false.
     */
    private val mOnNavigationItemSelectedListener =
        NavigationBarView.OnItemSelectedListener { item ->
            when (item.itemId) {

                R.id.navEdit -> {

                    // Replaces the viewer with the editor and adds the change to the back stack,
                    // so Back returns here. This branch ends with false, so the Edit item is not
                    // left selected.
                    requireActivity().supportFragmentManager
                        .beginTransaction()
                        .replace(
                            R.id.fragmentContainer,
                            HtmlCodeEditorFragment(isURLToLoad)
                        )
                        .addToBackStack(null)
                        .commit()
                }

                R.id.navEditorTheme -> {

                    showThemeDialog()
                    return@OnItemSelectedListener true
                }

                R.id.navSaveHTML -> {
                    // Only when isURLToLoad is true is there a URL to download. Otherwise the user
                    // just gets a toast.
                    if (isURLToLoad) {

                        // From Android Q on, no storage permission is requested. On older
                        // versions, the file-name dialog opens only after WRITE_EXTERNAL_STORAGE
                        // is granted through the Permissions helper.
                        if (VersionChecker.isAndroidQOrAbove) {

                            showFileNameDialogAndDownloadFile()
                        } else {

                            Permissions.check(
                                requireContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                null,
                                object :
                                    PermissionHandler() {

                                    override fun onGranted() {

                                        showFileNameDialogAndDownloadFile()
                                    }
                                })
                        }
                    } else {
                        customToast(
                            requireActivity(),
                            "This file is already saved on your device"
                        )
                    }

                    return@OnItemSelectedListener true
                }

                R.id.navSearch -> {

                    showSearchDialog()
                    return@OnItemSelectedListener true
                }
            }
            // Result for navEdit and for any item id not listed above.
            false
        }

    // Copies the finished download into the public downloads and offers to share it
    private val downloadReceiverComplete: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(
            context: Context?,
            intent: Intent
        ) {

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {

                val extras = intent.extras

                val query = DownloadManager.Query()

                // The download id from the broadcast limits the query to the one row for this
                // download.
                query.setFilterById(extras!!.getLong(DownloadManager.EXTRA_DOWNLOAD_ID))

                val c = downloadManager.query(query)

                // If the id matches no row, the code skips straight to closing the cursor and the
                // receiver stays registered.
                if (c.moveToFirst()) {

                    val columnIndex =
                        c.getColumnIndex(DownloadManager.COLUMN_STATUS)

                    // Any status other than successful goes to the failure branch and closes the
                    // saving dialog with a toast.
                    if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {

                        val file = File(downloadedFilePath)

                        // Gives null when the fragment has no activity or no Uri could be made. In
                        // that case no Snackbar appears, but the saving dialog is still closed.
                        val fileUri = copyFileToDownloads(file)

                        if (fileUri != null) {

                            Snackbar.make(
                                coordinateLayout,
                                getString(R.string.str_file_download),
                                Snackbar.LENGTH_LONG
                            ).setAction(
                                getString(R.string.str_share)
                            ) {

                                // Shares the content Uri and not the file path. The read-grant
                                // flag lets the chosen app open the Uri. This local intent hides
                                // the onReceive parameter of the same name.
                                val intent = Intent(Intent.ACTION_SEND).apply {

                                    type = "text/html"

                                    putExtra(Intent.EXTRA_STREAM, fileUri)

                                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                }

                                startActivity(Intent.createChooser(intent, "Share via"))

                            }.show()
                        }

                        fileSavingDialog.dismiss()
                    } else {

                        fileSavingDialog.dismiss()

                        Toast.makeText(
                            context, "Due to some problem file is not downloaded",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // This save is over: the receiver goes until the next save registers it again.
                    requireActivity().unregisterReceiver(this)
                }

                c.close()
            }
        }
    }

    /**
     * The loading dialog opens before the code is set, and onFinishCodeHighlight closes it once
     * the CodeView has rendered.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        codeViewer = view.findViewById(R.id.codeViewer)

        val imgPageUp: ImageView = view.findViewById(R.id.imgPageUp)
        val imgPageDown: ImageView = view.findViewById(R.id.imgPageDown)
        val imgClearFindFocus: ImageView = view.findViewById(R.id.imgClearFindFocus)

        layoutPageUpDown = view.findViewById(R.id.layoutPageUpDown)

        val bottomNavView: BottomNavigationView = view.findViewById(R.id.bottomNavView)

        coordinateLayout = view.findViewById(R.id.coordinateLayout)

        loadInterstitialAd()

        showContentLoadingDialog()

        bottomNavView.setOnItemSelectedListener(mOnNavigationItemSelectedListener)

        // Clears the selection so that no bar item looks active when the screen opens.
        bottomNavView.uncheckAllItems()

        val myPref = AppPreference(requireContext())
        // The stored position is used as an index into Theme.ALL, so it must lie within that list
        // or the lookup throws.
        val savedEditorThemePosition = myPref.getEditorThemePosition()

        // The setters only configure the view; the final apply() renders the code. Language.AUTO
        // lets the view detect the language itself.
        codeViewer
            .setTheme(Theme.ALL[savedEditorThemePosition])
            .setCode(Constant.webPageSourceCode)
            .setOnHighlightListener(this)
            .setLanguage(Language.AUTO)
            .setShowLineNumber(true)
            .setStartLineNumber(1)
            .setWrapLine(true)
            .setFontSize(14f)
            .setZoomEnabled(true)
            .setShowLineNumber(true)
            .apply()

        imgPageUp.setOnClickListener {
            // Steps to the previous match of the last findAllAsync search; the page-down button
            // passes true to step forward.
            codeViewer.findNext(false)
        }

        imgPageDown.setOnClickListener {
            codeViewer.findNext(true)
        }

        imgClearFindFocus.setOnClickListener {
            val animPull = AnimationUtils.loadAnimation(requireContext(), R.anim.anim_translate_bottom)

            // Searching for an empty string clears the highlighted matches before the bar slides
            // out.
            codeViewer.findAllAsync("")
            layoutPageUpDown.startAnimation(animPull)

            // The listener is attached after startAnimation and still takes effect, because the
            // animation runs over later frames. It hides the bar at the end so the bar does not
            // reappear in its old place.
            animPull.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {

                    layoutPageUpDown.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
        }
    }

    /**
     * CLEAR_TOP brings back a WebViewActivity already in the task instead of stacking a new one,
     * and passes it the same URL and flag this fragment holds.
     */
    private fun goToWebViewActivity() {

        val intent = Intent(requireContext(), WebViewActivity::class.java)

        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        intent.putExtra("pageURL", strWebPageURL)
        intent.putExtra("isURLToLoad", isURLToLoad)

        startActivity(intent)
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. An empty name is rejected
     * with a toast and the dialog stays open.
     */
    internal fun showFileNameDialogAndDownloadFile() {

        val inflater = LayoutInflater.from(requireContext())
        val v = inflater.inflate(R.layout.layout_enter_filename_dialog, null)

        val etFileName: EditText = v.findViewById(R.id.etFileName)
        val btnDownload: Button = v.findViewById(R.id.btnDownlaod)
        val btnCancel: Button = v.findViewById(R.id.btnCancel)

        val builder = AlertDialog.Builder(requireContext())

        val alertDialog = builder.create()

        alertDialog.setCancelable(false)

        alertDialog.setView(v)

        btnDownload.setOnClickListener {

            if (etFileName.text.toString().isNotEmpty()) {

                strFileName = etFileName.text.toString()

                // The download must start first, because it sets downloadedFilePath and
                // downloadManager. The saving dialog is created right after, on the same thread,
                // before the receiver can run and dismiss it.
                downloadHtmlFileNow(strWebPageURL, strFileName)

                showFileSavingDialog()

                alertDialog.dismiss()
            } else {

                toast(
                    requireActivity(),
                    getString(R.string.str_enter_valid_filename)
                )
            }
        }

        btnCancel.setOnClickListener { alertDialog.dismiss() }

        alertDialog.show()
    }

    /**
     * A non-empty query highlights every match, closes the dialog and shows the previous/next bar.
     * An empty query only shows a toast.
     */
    private fun showSearchDialog() {

        val inflater = LayoutInflater.from(requireContext())
        val v = inflater.inflate(R.layout.layout_search_dialog, null)

        val etSearch: EditText = v.findViewById(R.id.etSearch)
        val btnSearch: Button = v.findViewById(R.id.btnSearch)
        val btnCancel: Button = v.findViewById(R.id.btnCancel)

        val builder = AlertDialog.Builder(requireContext())

        val alertDialog = builder.create()

        alertDialog.setCancelable(false)

        btnSearch.setOnClickListener {

            val findText = etSearch.text.toString()

            if (findText.isNotEmpty()) {

                with(codeViewer) {
                    findAllAsync(findText)
                }

                alertDialog.dismiss()

                layoutPageUpDown.visibility = View.VISIBLE
            } else {

                toast(
                    requireActivity(),
                    getString(R.string.str_enter_text_to_search)
                )
            }
        }

        btnCancel.setOnClickListener {

            alertDialog.dismiss()
        }

        alertDialog.setView(v)

        alertDialog.show()
    }

    private fun downloadHtmlFileNow(
        url: String?,
        fileName: String?
    ) {

        // Writes into the app's own external Downloads folder, which needs no storage permission.
        // For example, the name "report" gives …/Download/report.html.
        val directFile = File(
            requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "$fileName.html"
        )

        downloadedFilePath = directFile.absolutePath

        // Asks the server for HTML and hides the system notification, since the saving dialog
        // stands in for it. The file goes straight to the app-specific path.
        val downloadRequest = DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("Accept", "text/html")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setDestinationUri(directFile.toUri())

        // Kept in the field so that the receiver can query this download's status.
        downloadManager =
            requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        downloadManager.enqueue(downloadRequest)

        // Registered on every download and unregistered once that download completes. From
        // Android 13 on, the receiver must be exported: the completion comes from the system's
        // download provider, another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(
                downloadReceiverComplete,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED
            )
        } else {
            requireActivity().registerReceiver(
                downloadReceiverComplete,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }

    /**
     * The dialog is kept in themeDialog so that onThemeChangedListener, which ThemeAdapter calls
     * when a theme is tapped, can close it.
     */
    private fun showThemeDialog() {

        val layoutInflater = LayoutInflater.from(requireContext())
        val view = layoutInflater.inflate(R.layout.layout_editor_theme, null)

        val recyclerViewTheme: RecyclerView = view.findViewById(R.id.recyclerViewTheme)

        recyclerViewTheme.setHasFixedSize(true)
        recyclerViewTheme.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewTheme.adapter = ThemeAdapter(Theme.ALL, this)

        themeDialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .create()

        themeDialog.show()
    }

    /**
     * Empty bodies are present only because CodeView.OnHighlightListener requires these callbacks.
     */
    override fun onStartCodeHighlight() {

    }

    /**
     * Closes the loading dialog opened in onViewCreated. If this runs again later, dismissing an
     * already closed dialog has no effect.
     */
    override fun onFinishCodeHighlight() {

        loadingDialog.dismiss()
    }

    override fun onLanguageDetected(
        language: Language?,
        relevance: Int
    ) {

    }

    override fun onLineClicked(
        lineNumber: Int,
        content: String?
    ) {

    }

    override fun onFontSizeChanged(sizeInPx: Int) {

    }

    /**
     * Applies the chosen theme to this view only. This method does not write it to AppPreference,
     * which onViewCreated reads.
     */
    override fun onThemeChangedListener(theme: Theme) {

        themeDialog.dismiss()

        codeViewer.setTheme(theme).apply()

        customToast(requireActivity(), getString(R.string.str_wait_theme_applied))
    }

    /**
     * Returns null when the fragment has no activity. From Q on, it inserts a MediaStore Downloads
     * row named strFileName with MIME type text/html. Below Q, it builds a FileProvider Uri for
     * strFileName.html in the public Downloads folder, using the authority "<package>.provider".
     */
    fun copyFileToDownloads(downloadedFile: File): Uri? {

        return activity?.let { context ->

            var uri: Uri? = null

            val resolver = requireActivity().contentResolver

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                val contentValues = ContentValues().apply {

                    put(MediaStore.MediaColumns.DISPLAY_NAME, strFileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/html")
                    put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
                }

                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            } else {

                val downloadsFolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )

                val authorities = "${requireActivity().packageName}.provider"

                val destinationFile = File(downloadsFolder, "$strFileName.html")

                // getUriForFile throws IllegalArgumentException when the provider's configured
                // paths do not cover the public Downloads folder.
                uri = FileProvider.getUriForFile(requireContext(), authorities, destinationFile)
            }

            // Copies in 1024-byte chunks until read returns -1. A 2500-byte file, for example, is
            // written as 1024, 1024 and 452 bytes. If openOutputStream gives null, nothing is
            // written.
            uri?.let { myUri ->

                resolver.openOutputStream(myUri)?.use { out ->

                    val buffer = ByteArray(1024)

                    var len: Int

                    BufferedInputStream(FileInputStream(downloadedFile)).use { inp ->

                        while (true) {
                            len = inp.read(buffer, 0, buffer.size)

                            if (len == -1) {
                                break
                            }

                            out.write(buffer, 0, len)
                        }

                        out.flush()
                    }
                }
            }

            // The Uri is returned even when no output stream could be opened.
            uri
        }
    }

    /**
     * Not cancelable, so only onFinishCodeHighlight can close it.
     */
    private fun showContentLoadingDialog() {

        val layoutInflater = LayoutInflater.from(requireContext())
        val loadingView = layoutInflater.inflate(R.layout.layout_dialog, null)

        val tvDialogTitle: TextView = loadingView.findViewById(R.id.tvDialogTitle)

        tvDialogTitle.text = getString(R.string.str_preparing_html_code)

        val builder = AlertDialog.Builder(requireContext())

        loadingDialog = builder.create()

        loadingDialog.setView(loadingView)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
    }

    /**
     * A new dialog is made on each save, and the completion receiver dismisses it whether the
     * download succeeded or not.
     */
    private fun showFileSavingDialog() {

        val layoutInflater = LayoutInflater.from(requireActivity())
        val savingView = layoutInflater.inflate(R.layout.layout_dialog, null)

        val tvDialogTitle: TextView = savingView.findViewById(R.id.tvDialogTitle)

        tvDialogTitle.text = getString(R.string.str_downloading_html_file)

        val builder = AlertDialog.Builder(requireContext())

        fileSavingDialog = builder.create()

        fileSavingDialog.setView(savingView)
        fileSavingDialog.setCancelable(false)
        fileSavingDialog.show()
    }

    /**
     * Loads in the background and keeps the ad only if it arrives. The ad unit id comes from the
     * interstitial_ad string resource.
     */
    private fun loadInterstitialAd() {

        adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            requireContext(),
            getString(R.string.interstitial_ad),
            adRequest!!,
            object :
                InterstitialAdLoadCallback() {

                override fun onAdLoaded(interstitialAd: InterstitialAd) {

                    mInterstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                    mInterstitialAd = null
                }
            })
    }

    /**
     * Drops both references so that the loaded ad and its request are not held after onDestroy.
     */
    private fun destroyInterstitialAd() {

        mInterstitialAd = null
        adRequest = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the shared source so it is not held after the viewer is destroyed, unless the
        // activity is recreated at once (on a rotation) and shows it again; any screen that reads
        // it afterwards gets an empty string.
        if (!requireActivity().isChangingConfigurations) {
            Constant.webPageSourceCode = ""
        }

        destroyInterstitialAd()
    }
}
