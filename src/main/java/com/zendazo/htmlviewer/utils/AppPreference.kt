/*
 * Stores two viewer settings in one private SharedPreferences file: a web view theme flag and an
 * editor theme index. The first invoke call opens the file and a shared editor into companion
 * fields. Every instance then reads and writes through those fields, so invoke must run before any
 * getter or setter.
 */
package com.zendazo.htmlviewer.utils

import android.content.Context
import android.content.SharedPreferences
import br.tiagohm.codeview.Theme

class AppPreference {

    companion object {

        private var instance: AppPreference? = null
        private lateinit var preference: SharedPreferences
        private val LOCK = Any()
        private lateinit var editor: SharedPreferences.Editor
        private const val PREF_NAME = "HTML Viewer"
        private const val PREF_WEB_VIEW_THEME = "WEBView_THEME"
        private const val PREF_EDITOR_THEME_POSITION = "THEME_POSITION"

        /**
         * Double-checked creation: the outer check skips locking once an instance exists, and the
         * inner check stops two racing threads from both creating one.
         */
        operator fun invoke(context: Context) = instance ?: synchronized(LOCK) {
            instance ?: createPreferenceObject(context).also { instance = it }
        }


        private fun createPreferenceObject(context: Context): AppPreference {
            preference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            editor = preference.edit()
            return AppPreference()
        }
    }

    fun setWebViewTheme(isDefaultTheme: Boolean) {
        editor.putBoolean(PREF_WEB_VIEW_THEME, isDefaultTheme).apply()
    }

    fun isWebViewDefaultTheme(): Boolean {
        return preference.getBoolean(PREF_WEB_VIEW_THEME, true)
    }

    fun setEditorThemePosition(position: Int) {
        editor.putInt(PREF_EDITOR_THEME_POSITION, position).apply()
    }

    fun getEditorThemePosition(): Int {
        // When nothing has been saved yet, this falls back to the position of Theme.DEFAULT within
        // Theme.ALL.
        return preference.getInt(PREF_EDITOR_THEME_POSITION, Theme.ALL.indexOf(Theme.DEFAULT))
    }
}
