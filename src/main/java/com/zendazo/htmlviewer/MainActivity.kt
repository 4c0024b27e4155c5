/*
 * Acts as the launcher screen and gets HTML into the app by three routes: fetching a web page's
 * source with Ion, opening a URL in WebViewActivity, or reading a local .html/.htm file. The file
 * is picked through the system document picker on Android Q and above, or through a file chooser
 * dialog below it. Every route ends in an Intent to HtmlViewerActivity or WebViewActivity, and
 * page source travels through the shared Constant object. An interstitial-ad gate sits between the
 * user's action and that navigation: AD_COUNTER alternates 0 and 1 across all routes, and on 0 a
 * loaded ad is shown and navigation waits for its dismissal. Ads are only requested once the
 * consent manager allows it and the Mobile Ads SDK has initialized.
 */
package com.zendazo.htmlviewer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import br.com.prirenex.handlepathoz.HandlePathOz
import br.com.prirenex.handlepathoz.HandlePathOzListener
import br.com.prirenex.handlepathoz.model.PathOz
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.koushikdutta.ion.Ion
import com.zendazo.htmlviewer.utils.AdaptiveBanner
import com.zendazo.htmlviewer.utils.Constant
import com.zendazo.htmlviewer.utils.GoogleMobileAdsConsentManager
import com.zendazo.htmlviewer.utils.VersionChecker
import com.zendazo.htmlviewer.utils.toast
import com.obsez.android.lib.filechooser.ChooserDialog
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements HandlePathOzListener.SingleUri so that the HandlePathOz built in onCreate, which
 * receives this activity as its listener, reports resolved paths back to onRequestHandlePathOz.
 */
class MainActivity : AppCompatActivity(), HandlePathOzListener.SingleUri {

    private lateinit var handlePathOz: HandlePathOz
    private lateinit var alertDialog: AlertDialog
    private lateinit var imgClearEditText: ImageView
    /**
     * Holds the loaded interstitial between loadInterstitialAd's success callback and its use;
     * each navigation flow sets it back to null so one loaded ad is shown at most once.
     */
    var mInterstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    /**
     * Shared by all three navigation flows; each flow increments it and resets it at 2, so it
     * alternates 0, 1, 0, and only a call made while it is 0 may show an ad.
     */
    private var AD_COUNTER = 0
    private val HTML_REQUEST_CODE = 1
    private var strFileName = ""
    /**
     * Content URI returned by the document picker, kept so onRequestHandlePathOz can still open it
     * after the path lookup answers.
     */
    private var mDocumentUri: Uri? = null
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager
    /**
     * Guards initializeMobileAdsSdk, which onCreate can reach twice, so MobileAds.initialize and
     * the first ad loads run once per activity instance.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        handlePathOz = HandlePathOz(this, this)

        val layoutWebPageCode = findViewById<LinearLayout>(R.id.layoutWebPageCode)
        val layoutWebView = findViewById<LinearLayout>(R.id.layoutWebView)
        val layoutLoadHtml = findViewById<LinearLayout>(R.id.layoutLoadHtmlFile)
        val layoutRateUs = findViewById<LinearLayout>(R.id.layoutRateUs)

        // Built once here and reused by getHTMLCodeFromURL, which shows and dismisses the same
        // instance for every fetch.
        initializeAlertDialog()


        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(this)
        googleMobileAdsConsentManager.gatherConsent(this) { }

        // The ads SDK starts only when the consent manager reports that ad requests are allowed;
        // otherwise no banner or interstitial is ever loaded.
        if (googleMobileAdsConsentManager.canRequestAds) {
            initializeMobileAdsSdk()
        }

        layoutWebPageCode.setOnClickListener {
           showEnterURLDialog(isExtractPageCode = true)
        }

        layoutWebView.setOnClickListener {
            showEnterURLDialog(isExtractPageCode = false)
        }

        layoutLoadHtml.setOnClickListener {
            // On Q and above the Storage Access Framework picker is used, and its result goes to
            // launchHtmlViewerActivity; ACTION_OPEN_DOCUMENT is also needed for the persistable
            // permission taken there.
            if(VersionChecker.isAndroidQOrAbove){
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "text/html"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                launchHtmlViewerActivity.launch(intent)
            } else {
                // Below Q, a file chooser rooted at external storage shows only .html and .htm
                // files, and the chosen path is handled right here instead of through
                // HandlePathOz.
                ChooserDialog(this)
                    .withStartFile(Environment.getExternalStorageDirectory().absolutePath)
                    .withStartFile(Environment.getExternalStorageDirectory().absolutePath+"/")
                    .withFilter(false,false, "html","htm")
                    .titleFollowsDir(true)
                    .displayPath(true)
                    .customizePathView { pathView ->
                    pathView.gravity = Gravity.END
                }
                    .withChosenListener { path, _ ->
                        strFileName = File(path).name
                        Constant.htmlFilePath = path

                        // Wraps the plain path in a file URI so the same ContentResolver-based
                        // reader used for picked documents can open it.
                        val uri = Uri.fromFile(File(path))

                        // Trace: on the first pick the counter is 0, so a loaded ad is shown and
                        // reading waits for its dismissal; on the second pick the counter is 1, so
                        // the file is read at once and a new ad load starts.
                        if(AD_COUNTER == 0){
                            mInterstitialAd?.let { interstitialAd ->
                                interstitialAd.show(this)
                            }?: run {
                                getHtmlCodeFromUri(path,uri)
                                mInterstitialAd = null
                                if (googleMobileAdsConsentManager.canRequestAds) {
                                    loadInterstitialAd()
                                }
                            }
                        }else {
                            getHtmlCodeFromUri(path,uri)
                            mInterstitialAd = null
                            if (googleMobileAdsConsentManager.canRequestAds) {
                                loadInterstitialAd()
                            }
                        }

                        // The ad is only still non-null here when it was just shown, so only in
                        // that case does reading the file move into the dismissal callback.
                        mInterstitialAd?.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent()
                                    getHtmlCodeFromUri(path,uri)
                                    mInterstitialAd = null
                                }
                            }

                        // The counter goes 0 to 1 and then 1 to 2, which resets it to 0, so every
                        // second action may show an ad.
                        AD_COUNTER += 1

                        if(AD_COUNTER == 2)
                        AD_COUNTER = 0

                    }
                    .build()
                    .show()

            }
        }

        layoutRateUs.setOnClickListener {
            Constant.rateUs(this)
        }

        if (googleMobileAdsConsentManager.canRequestAds) {
            initializeMobileAdsSdk()
        }

    }


    private fun loadBannerAd() {
        val adContainerView = findViewById<FrameLayout>(R.id.layoutAdContainer)
        AdaptiveBanner.show(this@MainActivity, adContainerView)
    }

    /**
     * Uses the same alternating ad gate as the file chooser, and the navigation target is
     * WebViewActivity with the unchanged URL.
     */
    private fun goToWebViewActivityWithAds(webPageUrl: String) {

        if(AD_COUNTER == 0){
            mInterstitialAd?.let { interstitialAd ->
                interstitialAd.show(this)
            }?: run {
                    goToWebViewActivity(webPageUrl)
                mInterstitialAd = null
                if (googleMobileAdsConsentManager.canRequestAds) {
                    loadInterstitialAd()
                }
            }
        }else {
                goToWebViewActivity(webPageUrl)
            mInterstitialAd = null
            if (googleMobileAdsConsentManager.canRequestAds) {
                loadInterstitialAd()
            }
        }

        mInterstitialAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    goToWebViewActivity(webPageUrl)
                    mInterstitialAd = null
                }
            }

        AD_COUNTER += 1

        if(AD_COUNTER == 2)
            AD_COUNTER = 0

    }


    private fun getHTMLCodeFromURL(webPageUrl: String) {

        // Dismissing first keeps a single progress dialog on screen if a second fetch starts while
        // one is pending.
        if(alertDialog.isShowing) {
            alertDialog.dismiss()
        }
        alertDialog.show()

        // Ion fetches the page body as a String asynchronously, and the callback dismisses the
        // non-cancelable progress dialog before it branches.
        Ion.with(this)
            .load(webPageUrl)
            .asString()
            .setCallback { e, result ->
                alertDialog.dismiss()
                // A non-null result counts as success even if e is set; an error toast appears
                // only when there is no result.
                if(result != null){

                    if(AD_COUNTER == 0){
                        mInterstitialAd?.let { interstitialAd ->
                            interstitialAd.show(this)
                        }?: run {
                            goToHtmlViewerActivity(result,webPageUrl,true)
                            mInterstitialAd = null
                            if (googleMobileAdsConsentManager.canRequestAds) {
                                loadInterstitialAd()
                            }
                        }
                    }else {
                        goToHtmlViewerActivity(result,webPageUrl,true)
                        mInterstitialAd = null
                        if (googleMobileAdsConsentManager.canRequestAds) {
                            loadInterstitialAd()
                        }
                    }

                    mInterstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                goToHtmlViewerActivity(result,webPageUrl,true)
                                mInterstitialAd = null
                            }
                        }

                    AD_COUNTER += 1

                    if(AD_COUNTER == 2)
                        AD_COUNTER = 0

                } else if(e != null){
                    toast(this,"Error= ${e.message}")
                } else {
                    toast(this,"An unknown error occur while getting code from url")
                }
            }

    }

    /**
     * The progress dialog cannot be cancelled by the user, so it is closed here when the screen
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if(alertDialog.isShowing)
            alertDialog.dismiss()
    }


    //get code from local storage
    fun getHtmlCodeFromUri(path: String, uri: Uri) {
        // ContentResolver opens both content URIs from the picker and file URIs from the chooser;
        // if it returns null, nothing happens and no screen opens.
        val inputStream = contentResolver.openInputStream(uri)

        inputStream?.let { stream ->
            val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))

            // readText loads the whole file into memory as UTF-8, and use closes the reader and
            // the stream even if reading throws.
            reader.use { bufferedReader ->
                val htmlContent = bufferedReader.readText()
                goToHtmlViewerActivity(htmlContent,path,false)
            }
        }
    }


    private fun initializeAlertDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.layout_dialog, null)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        tvDialogTitle.text = getString(R.string.str_getting_source_code)

        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)

        alertDialog = builder.create()
    }


    /**
     * The page source goes through the shared Constant.webPageSourceCode field rather than the
     * Intent; only the URL and the isURLToLoad flag are sent as extras.
     */
    fun goToHtmlViewerActivity(webSourceCode: String, webPageUrl: String, isURLToLoad: Boolean) {
        Constant.webPageSourceCode = webSourceCode
        val intent = Intent(this, HtmlViewerActivity::class.java)
        // CLEAR_TOP means that if the target activity is already in the task, the activities above
        // it are removed instead of a duplicate being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("pageURL", webPageUrl)
        intent.putExtra("isURLToLoad",isURLToLoad)
        startActivity(intent)
    }


    private fun goToWebViewActivity(webPageUrl: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("pageURL", webPageUrl)
        intent.putExtra("isURLToLoad",true)
        startActivity(intent)
    }


    /**
     * isExtractPageCode picks the action on submit: true fetches the source through
     * getHTMLCodeFromURL, false opens the URL in WebViewActivity through the ad gate.
     */
    private fun showEnterURLDialog(isExtractPageCode: Boolean) {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.layout_enter_url_dialog, null)
        val layoutPasteUrl = dialogView.findViewById<LinearLayout>(R.id.layoutPasteURL)
        val editTextURL = dialogView.findViewById<EditText>(R.id.editTextURL)
        // Stored in a field because searchTextWatcher, which is created once per activity, toggles
        // this icon; each new dialog replaces the reference.
        imgClearEditText = dialogView.findViewById(R.id.imgClearEditText)


        // Pastes the first clip item, moves the cursor to its end and shows a toast when the clip
        // has no items.
        layoutPasteUrl.setOnClickListener {
            //paste copied url from clipboard
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            val pasteData: ClipData? = clipboard.primaryClip

            pasteData?.let {
                if(pasteData.itemCount > 0) {
                    val item = pasteData.getItemAt(0)
                    // getItemAt(0).text is null for non-text clips such as URIs or intents, which
                    // are refused like an empty clip.
                    if(!item.text.isNullOrEmpty()) {
                        editTextURL.setText(pasteData.getItemAt(0).text.toString())
                        editTextURL.setSelection(editTextURL.text.toString().length)
                    } else {
                        Toast.makeText(this,getString(R.string.str_no_url_is_copied),Toast.LENGTH_SHORT)
                            .show()
                    }
                } else{
                    Toast.makeText(this,getString(R.string.str_no_url_is_copied),Toast.LENGTH_SHORT)
                        .show()
                }
            }

        }

        imgClearEditText.setOnClickListener {
            editTextURL.setText("")
        }

        // The watcher shows the clear icon while the field has text and hides it when the field is
        // emptied.
        editTextURL.addTextChangedListener(searchTextWatcher)


        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        builder.setTitle(getString(R.string.str_web_page_url_enter))


        // The empty handler only makes the button appear; its real listener is attached after
        // show, because the default handler would close the dialog even on invalid input.
        builder.setPositiveButton("Submit"){
            dialog, which ->


        }

        builder.setNegativeButton("Cancel"){
            dialog, which ->
            dialog.dismiss()
        }


        val dialog: AlertDialog = builder.create()
        dialog.show()


        // getButton only returns the button once the dialog is shown, and this listener keeps the
        // dialog open until a URL passes every check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener {
                val url = editTextURL.text.toString()

                // Checks run in order: network, then non-empty, then URLUtil.isValidUrl, so text
                // without a recognised scheme prefix gets the invalid-URL error in the field.
                if(Constant.isNetworkConnected(this)){

                    if(url.isNotEmpty()){
                        if(URLUtil.isValidUrl(url)) {
                            if(isExtractPageCode) {
                                getHTMLCodeFromURL(url)
                            } else {
                                goToWebViewActivityWithAds(url)
                            }
                            dialog.dismiss()
                        } else {
                            toast(this,getString(R.string.str_page_url_invalid))
                            editTextURL.error = getString(R.string.str_page_url_invalid)
                        }
                    } else {
                        toast(this,getString(R.string.str_enter_valid_url))
                        editTextURL.error = getString(R.string.str_enter_valid_url)
                    }

                } else {
                    toast(this,getString(R.string.str_no_internet_connection))
                }
            }

    }



    /**
     * Loads asynchronously, and the result only reaches mInterstitialAd in the callbacks below; a
     * failed load leaves it null, so the next gated action simply navigates.
     */
    private fun loadInterstitialAd() {
        adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, getString(R.string.interstitial_ad), adRequest!!,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
    }



    /**
     * Drops the ad and request references when the activity is destroyed.
     */
    private fun destroyInterstitialAd() {
        mInterstitialAd = null
        adRequest = null
    }



    private val searchTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s.toString().isNotEmpty()) {
                imgClearEditText.visibility = View.VISIBLE
            } else {
                imgClearEditText.visibility = View.GONE
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }


    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts, as registerForActivityResult requires.
     */
    private val launchHtmlViewerActivity = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        if (result?.resultCode == Activity.RESULT_OK) {
            // Cancelled picks and results without a URI do nothing; a chosen URI keeps persistable
            // read access so it can still be read later in the activity's life.
            result?.data?.data?.also { uri ->
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION)

                mDocumentUri = uri

                // The path lookup returns through onRequestHandlePathOz, which reads the content
                // through mDocumentUri and uses the resolved path only for the name and
                // Constant.htmlFilePath.
                handlePathOz.getRealPath(uri)
            }
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        destroyInterstitialAd()
        handlePathOz.deleteTemporaryFiles()
    }



    /**
     * Picked documents open the viewer straight away, without passing through the interstitial
     * gate used by the other flows.
     */
    override fun onRequestHandlePathOz(pathOz: PathOz, tr: Throwable?) {
        val path = pathOz.path
        getHtmlCodeFromUri(path,mDocumentUri!!)
        Constant.htmlFilePath = pathOz.path
        strFileName = File(pathOz.path).name
    }


    //Init mobile ads sdk
    private fun initializeMobileAdsSdk() {
        // getAndSet returns the old value, so the first call sets it to true and continues, and
        // every later call returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        // Load ads once the SDK is initialized.
        MobileAds.initialize(this) {
            loadInterstitialAd()
            loadBannerAd()
        }
    }
}
