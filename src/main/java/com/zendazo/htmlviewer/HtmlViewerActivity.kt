package com.zendazo.htmlviewer

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zendazo.htmlviewer.fragments.HtmlCodeViewerFragment
import com.zendazo.htmlviewer.utils.AdaptiveBanner
import com.zendazo.htmlviewer.utils.Constant

class HtmlViewerActivity : AppCompatActivity() {
    private var isURLToLoad = false
    private lateinit var strWebPageURL: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_html_viewer)

        val layoutAdContainer = findViewById<FrameLayout>(R.id.layoutAdContainer)

        val tvToolbarTitle = findViewById<TextView>(R.id.tvToolbarTitle)

        val intentPageURL = intent.getStringExtra("pageURL")

        // The screen expects a "pageURL" extra; without it the lateinit URL is never set and
        // reading it below throws.
        if (intentPageURL != null) {
            // The flag is read only alongside a URL and otherwise stays false.
            isURLToLoad = intent.getBooleanExtra("isURLToLoad", false)
            strWebPageURL = intentPageURL
            tvToolbarTitle.text = intentPageURL
        }

        // Placed on the first create and not added to the back stack; after a recreation the
        // framework brings back the fragments that were shown.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragmentContainer,
                    HtmlCodeViewerFragment(
                        strWebPageURL = strWebPageURL,
                        isURLToLoad = isURLToLoad
                    )
                )
                .commit()
        }

        AdaptiveBanner.show(activity = this, layoutAdContainer = layoutAdContainer)

        findViewById<ImageView>(R.id.imgInfo).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Where the app save html file?")
            builder.setMessage("The app is saving the html file in Download directory of device storage")
            builder.setPositiveButton("Okay") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    override fun onBackPressed() {
        // Back first pops any stacked fragments and finishes the activity only when none remain.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // These shared fields outlive the activity, so they are reset to empty when it is
        // destroyed, unless it is recreated at once (on a rotation) and shows them again.
        if (!isChangingConfigurations) {
            Constant.webPageSourceCode = ""
            Constant.htmlFilePath = ""
        }
        isURLToLoad = false
    }
}
