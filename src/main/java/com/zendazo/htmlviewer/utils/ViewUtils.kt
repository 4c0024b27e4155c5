/*
 * Small UI helpers: a plain long toast, a top-anchored long toast built from a custom layout, and
 * a way to clear every checked item in a bottom navigation menu.
 */
package com.zendazo.htmlviewer.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendazo.htmlviewer.R

fun toast(context: Context, message: String) =
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()

fun customToast(context: Context, message: String) =
    LayoutInflater.from(context)
        .inflate(R.layout.layout_toast, null).also {
            it.findViewById<TextView>(R.id.tvToastMessage).text = message
        }.run {
            Toast(context).apply {
                view = this@run
                setGravity(Gravity.TOP, 0, 0)
                duration = Toast.LENGTH_LONG
            }.show()
        }

fun BottomNavigationView.uncheckAllItems() {
    // Exclusive checking is switched off for group 0 so each item can be unchecked. It is switched
    // back on afterward so later taps still select a single item.
    menu.setGroupCheckable(0, true, false)
    for (i in 0 until menu.size()) {
        menu.getItem(i).isChecked = false
    }
    menu.setGroupCheckable(0, true, true)
}
