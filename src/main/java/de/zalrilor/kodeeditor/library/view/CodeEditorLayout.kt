/*
 * A two-pane code editor: the left field takes all the width the minimap leaves, and the minimap
 * mirrors the field's text after every change. The text property reads and writes the field, and
 * setShowMinimap only toggles the minimap's visibility.
 */
package de.zalrilor.kodeeditor.library.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged

/**
 * The code editor: an editable, scrolling monospace field, and beside it a minimap that shows the
 * whole code in small print.
 */
class CodeEditorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val editText = EditText(context).apply {
        typeface = Typeface.MONOSPACE
        gravity = Gravity.TOP or Gravity.START
        setHorizontallyScrolling(true)
        isVerticalScrollBarEnabled = true
    }

    private val minimap = TextView(context).apply {
        typeface = Typeface.MONOSPACE
        // Text size is in scaled pixels, so 2 makes the minimap far smaller than the field's
        // default size.
        textSize = 2f
    }

    var text: String
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    init {
        orientation = HORIZONTAL
        addView(editText, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(minimap, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // Writes through the text setter also reach the minimap, because setText fires
        // afterTextChanged.
        editText.doAfterTextChanged { minimap.text = it }
    }

    fun setShowMinimap(show: Boolean) {
        // GONE frees the minimap's width for the field, which has a zero base width and weight 1.
        minimap.visibility = if (show) VISIBLE else GONE
    }
}
