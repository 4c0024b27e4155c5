// Stand-in for tiagohm's CodeView library (not served here): a WebView that renders the code
// HTML-escaped, with numbered lines, in the theme's colours.
package br.tiagohm.codeview

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.WebView

enum class Language { AUTO }

class Theme(val name: String, val background: String, val foreground: String, val lineNumber: String) {
    companion object {
        @JvmField
        val DEFAULT = Theme("default", "#F0F0F0", "#444444", "#999999")

        @JvmField
        val ALL = listOf(
            DEFAULT,
            Theme("atom-one-dark", "#282C34", "#ABB2BF", "#5C6370"),
            Theme("atom-one-light", "#FAFAFA", "#383A42", "#A0A1A7"),
            Theme("github", "#FFFFFF", "#333333", "#AAAAAA"),
            Theme("monokai", "#272822", "#DDDDDD", "#75715E")
        )
    }
}

class CodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface OnHighlightListener {
        fun onStartCodeHighlight()
        fun onFinishCodeHighlight()
        fun onLanguageDetected(language: Language?, relevance: Int)
        fun onLineClicked(lineNumber: Int, content: String?)
        fun onFontSizeChanged(sizeInPx: Int)
    }

    private var theme = Theme.DEFAULT
    private var code = ""
    private var listener: OnHighlightListener? = null
    private var showLineNumber = false
    private var startLineNumber = 1
    private var wrapLine = false
    private var fontSize = 14f

    fun setTheme(theme: Theme) = apply { this.theme = theme }
    fun setCode(code: String) = apply { this.code = code }
    fun setOnHighlightListener(listener: OnHighlightListener) = apply { this.listener = listener }
    /**
     * The language is dropped. Unlike tiagohm's CodeView, which highlights the code for its
     * language, this stub never colours syntax and never calls onLanguageDetected or
     * onLineClicked.
     */
    fun setLanguage(language: Language) = this
    fun setShowLineNumber(show: Boolean) = apply { showLineNumber = show }
    fun setStartLineNumber(line: Int) = apply { startLineNumber = line }
    fun setWrapLine(wrap: Boolean) = apply { wrapLine = wrap }
    fun setFontSize(size: Float) = apply { fontSize = size }

    fun setZoomEnabled(enabled: Boolean) = apply {
        settings.setSupportZoom(enabled)
        settings.builtInZoomControls = enabled
        settings.displayZoomControls = false
    }

    /** Renders the code with the settings given so far. */
    fun apply() {
        listener?.onStartCodeHighlight()
        val lines = code.split("\n")
        val body = if (showLineNumber) {
            lines.mapIndexed { index, line ->
                "<tr><td class=\"ln\">${startLineNumber + index}</td><td>${TextUtils.htmlEncode(line)}</td></tr>"
            }.joinToString("\n", "<table>", "</table>")
        } else {
            "<table><tr><td>${TextUtils.htmlEncode(code)}</td></tr></table>"
        }
        val style = "body{margin:0;background:${theme.background};color:${theme.foreground};" +
            "font:${fontSize}px monospace}table{border-collapse:collapse}" +
            "td{vertical-align:top;white-space:${if (wrapLine) "pre-wrap" else "pre"}}" +
            ".ln{color:${theme.lineNumber};text-align:right;padding-right:8px}"
        loadDataWithBaseURL("", "<html><head><style>$style</style></head><body>$body</body></html>",
            "text/html", "UTF-8", null)
        listener?.onFinishCodeHighlight()
    }
}
