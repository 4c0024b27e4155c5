// Stand-in for obsez's file chooser library (not served here): a dialog that lists a folder's
// folders and the files its filter lets through, opens folders and hands on a chosen file.
// It lists the folder through the permissions stand-in, once READ_EXTERNAL_STORAGE is granted.
package com.obsez.android.lib.filechooser

import android.Manifest
import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import java.io.File

class ChooserDialog(private val context: Context) {

    fun interface Result {
        fun onChoosePath(path: String, pathFile: File)
    }

    fun interface CustomizePathView {
        fun customize(pathView: TextView)
    }

    private var folder = File("/")
    private var dirOnly = false
    private var allowHidden = false
    private var suffixes = listOf<String>()
    private var titleFollowsDir = false
    private var displayPath = false
    private var customizePathView: CustomizePathView? = null
    private var chosenListener: Result? = null
    private var entries = listOf<File>()
    private lateinit var dialog: AlertDialog
    private lateinit var pathView: TextView
    private lateinit var adapter: ArrayAdapter<String>

    /** Starts in this folder; a path that is no folder keeps the one before. */
    fun withStartFile(startFile: String) = apply {
        File(startFile).takeIf { it.isDirectory }?.let { folder = it }
    }

    fun withFilter(dirOnly: Boolean, allowHidden: Boolean, vararg suffixes: String) = apply {
        this.dirOnly = dirOnly
        this.allowHidden = allowHidden
        this.suffixes = suffixes.map { it.lowercase() }
    }

    fun titleFollowsDir(follow: Boolean) = apply { titleFollowsDir = follow }
    fun displayPath(display: Boolean) = apply { displayPath = display }
    fun customizePathView(callback: CustomizePathView) = apply { customizePathView = callback }
    fun withChosenListener(listener: Result) = apply { chosenListener = listener }

    fun build() = apply {
        pathView = TextView(context)
        pathView.visibility = if (displayPath) View.VISIBLE else View.GONE
        customizePathView?.customize(pathView)
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, mutableListOf<String>())
        val listView = ListView(context)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> open(entries[position]) }
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(pathView)
        layout.addView(listView)
        dialog = AlertDialog.Builder(context).setTitle(folder.name).setView(layout)
            .setNegativeButton(android.R.string.cancel, null).create()
    }

    fun show() = apply {
        Permissions.check(context, Manifest.permission.READ_EXTERNAL_STORAGE, null, object : PermissionHandler() {
            override fun onGranted() {
                refresh()
                dialog.show()
            }
        })
    }

    private fun open(file: File) {
        if (file.isDirectory) {
            folder = file
            refresh()
        } else {
            dialog.dismiss()
            chosenListener?.onChoosePath(file.absolutePath, file)
        }
    }

    private fun refresh() {
        val children = folder.listFiles().orEmpty().filter {
            (allowHidden || !it.isHidden) &&
                (it.isDirectory || !dirOnly && (suffixes.isEmpty() || it.extension.lowercase() in suffixes))
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        val parent = folder.parentFile
        entries = listOfNotNull(parent) + children
        adapter.clear()
        adapter.addAll(entries.map { if (it == parent) ".." else if (it.isDirectory) "${it.name}/" else it.name })
        pathView.text = folder.absolutePath
        if (titleFollowsDir) dialog.setTitle(folder.name)
    }
}
