/*
 * Shows the editor themes as a RecyclerView list, one row per Theme. The row whose position equals
 * the theme position stored in AppPreference gets a visible check image. A click passes that row's
 * theme to the ThemeListener and then saves the row's position, so the stored index, not the theme
 * itself, decides which row is checked.
 */
package com.zendazo.htmlviewer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.tiagohm.codeview.Theme

import com.zendazo.htmlviewer.R
import com.zendazo.htmlviewer.utils.AppPreference

class ThemeAdapter(private val themeList: List<Theme>, private val listener: ThemeListener) : RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder>() {
    class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvThemeName = itemView.findViewById<TextView>(R.id.tvThemeName)
        val imgChecked = itemView.findViewById<ImageView>(R.id.imgChecked)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        return ThemeViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_theme_single_row, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return themeList.size
    }

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        val currentTheme = themeList[position]
        // Hyphens become spaces and the first letter is upper-cased, so "atom-one-dark" is shown
        // as "Atom one dark".
        holder.tvThemeName.text = currentTheme.name.replace("-", " ").capitalize()
        holder.itemView.setOnClickListener {
            listener.onThemeChangedListener(themeList[position])
            AppPreference(holder.itemView.context).setEditorThemePosition(position)
        }
        // The check is set or cleared on every bind because a recycled row keeps the visibility of
        // the row it showed before.
        if (AppPreference(holder.itemView.context).getEditorThemePosition() == position) {
            holder.imgChecked.visibility = View.VISIBLE
        } else {
            holder.imgChecked.visibility = View.GONE
        }
    }

    interface ThemeListener {
        fun onThemeChangedListener(theme: Theme)
    }
}
