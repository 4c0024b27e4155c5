package com.zendazo.htmlviewer

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Starts the app: launches the launcher activity that the manifest names, under Robolectric, and
 * prints the main screen's view tree (also written to target/main-screen.txt). Kept out of the
 * test run; the README says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails unless the manifest names exactly one launcher activity.
        val launcher = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>).setup().get()
        val screen = StringBuilder("${activity.title} ($launcher)\n")
        // Starts from the content view, so window decor is left out.
        describe(activity.window.decorView.findViewById(android.R.id.content), "", screen)
        // The path is relative to the working directory of the test run.
        File("target/main-screen.txt").writeText(screen.toString())
        print(screen)
    }

    private fun describe(view: View, indent: String, out: StringBuilder) {
        // Hidden and gone views are skipped along with their children.
        if (view.visibility != View.VISIBLE) return
        // Only ids above zero are looked up, so views without an id are written without one.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        // Text views show their text in quotes after the class name.
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        out.append("$indent${view.javaClass.simpleName}$id$text\n")
        // Each level of depth indents by two more spaces.
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), "$indent  ", out)
    }
}
