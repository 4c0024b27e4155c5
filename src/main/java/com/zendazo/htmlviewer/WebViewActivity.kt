/*
 * Shows one page in a WebView and lets the user switch its rendering between default and
 * forced-dark or print it. onCreate wires the views, applies the saved theme, shows a loading
 * dialog, configures the WebView and loads the page named by the intent extras. MyWebViewClient
 * dismisses that dialog when loading starts, records the page title and toggles isPageLoaded,
 * which gates printing. The theme dialog stores the choice through AppPreference and applies it
 * with setWebViewTheme. createPrintJob reads pageTitle, which only onPageStarted assigns.
 */
package com.zendazo.htmlviewer

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendazo.htmlviewer.utils.AdaptiveBanner
import com.zendazo.htmlviewer.utils.AppPreference
import com.zendazo.htmlviewer.utils.toast

class WebViewActivity : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    private lateinit var tvToolbarTitle: TextView
    private lateinit var loadingDialog: AlertDialog
    /**
     * Lateinit, so it must be assigned in onPageStarted before createPrintJob reads it.
     */
    private lateinit var pageTitle: String
    /**
     * Reset to false on each page start and set to true on finish, so printing waits for the
     * current page.
     */
    private var isPageLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        val imgWebViewMode = findViewById<ImageView>(R.id.imgWebViewMode)
        val fabPrintPage = findViewById<FloatingActionButton>(R.id.fabPrint)
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle)

        // Runs after webView is assigned, because setWebViewTheme writes to its settings, and
        // before loading so the first page renders in the saved mode.
        setWebViewTheme(AppPreference(this).isWebViewDefaultTheme())
        val adContainer = findViewById<FrameLayout>(R.id.layoutAdContainer)
        AdaptiveBanner.show(this, adContainer)

        // Not cancelable, so it stays up until MyWebViewClient.onPageStarted dismisses it.
        showContentLoadingDialog()

        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // Hidden at 100; onPageStarted makes it visible again for the next load.
                if (newProgress == 100) progressBar.visibility = View.GONE
            }
        }

        val pageURL = intent.getStringExtra("pageURL")
        pageURL?.let {
            val isURLToLoad = intent.getBooleanExtra("isURLToLoad", false)
            if (isURLToLoad) {
                webView.loadUrl(pageURL)
            } else {
                val uri = Uri.parse("file://$pageURL")
                webView.loadUrl(uri.toString())
                Log.d("marlow", "path= $pageURL")
            }
        }

        imgWebViewMode.setOnClickListener {
            showWebViewThemeDialog()
        }

        // Printing waits for onPageFinished; before that only a toast is shown.
        fabPrintPage.setOnClickListener{
            if (isPageLoaded){
                createPrintJob()
            } else {
                toast(this, "Please wait while the page completely load")
            }
        }
    }

    private fun showContentLoadingDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null)
        val tvDialogTitle: TextView = dialogView.findViewById(R.id.tvDialogTitle)
        tvDialogTitle.text = getString(R.string.str_preparing_html_code)

        loadingDialog = AlertDialog.Builder(this).create()
        loadingDialog.setView(dialogView)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
    }

    private fun showWebViewThemeDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_webview_mode, null)
        val rgThemeOptions = dialogView.findViewById<RadioGroup>(R.id.radioGroup)
        val rbDefaultTheme = dialogView.findViewById<RadioButton>(R.id.radioDefaultTheme)
        val rbDarkTheme = dialogView.findViewById<RadioButton>(R.id.radioDarkTheme)


        // Pre-checks the saved option before the listener is attached, so this initial selection
        // does not fire it.
        if (AppPreference(this).isWebViewDefaultTheme()) {
            rbDefaultTheme.isChecked = true
            rbDarkTheme.isChecked = false
        } else {
            rbDefaultTheme.isChecked = false
            rbDarkTheme.isChecked = true
        }


        val dialog = AlertDialog.Builder(this).create()
        dialog.setView(dialogView)
        dialog.show()

        rgThemeOptions.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radioDefaultTheme -> {
                    setWebViewTheme(true)
                    dialog.dismiss()
                    AppPreference(this).setWebViewTheme(true)
                }
                R.id.radioDarkTheme -> {
                    // Without FORCE_DARK support the dialog closes and the stored preference is
                    // left unchanged.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                        toast(this,"Sorry, your device does not support this feature")
                        dialog.dismiss()
                        return@setOnCheckedChangeListener
                    }
                    setWebViewTheme(false)
                    dialog.dismiss()
                    AppPreference(this).setWebViewTheme(false)
                }
            }
        }


    }

    /**
     * true selects FORCE_DARK_OFF and false FORCE_DARK_ON; without FORCE_DARK support it changes
     * nothing.
     */
    private fun setWebViewTheme(isDefaultTheme:Boolean) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (isDefaultTheme){
                WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_OFF)
            } else {
                WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_ON)
            }
        }

    }


    private fun createPrintJob() {
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // From Lollipop the adapter takes pageTitle as the document name; older versions use the
        // overload without one.
        val printAdapter: PrintDocumentAdapter = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.createPrintDocumentAdapter(pageTitle)
        } else {
            webView.createPrintDocumentAdapter()
        }

        // The job name is the app name followed by " document".
        val jobName = "${getString(R.string.app_name)} document"
        // Empty PrintAttributes leave paper size and other options to the system print dialog.
        printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
    }


    /**
     * Inner, so it can update the activity's progress bar, dialog, title and load flag.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visibility = View.VISIBLE
            // Dismissing again on later page starts has no effect once the dialog is closed.
            loadingDialog.dismiss()
            isPageLoaded = false

            //Keep the page title and show it in the toolbar; until the page has a title, its URL
            //names the printed document
            pageTitle = url.orEmpty()
            // If the WebView already reports a title it replaces the URL and goes to the toolbar;
            // otherwise the toolbar keeps its previous text.
            view?.title?.let {
                pageTitle = it
                tvToolbarTitle.text = it
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Enables the print button for this page.
            isPageLoaded = true
        }
    }
}
