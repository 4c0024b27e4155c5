/*
 * Holds one listed HTML file's name, size, path and modification time as strings.
 */
package com.zendazo.htmlviewer.utils

data class HtmlModel(
     var fileName: String,
     val fileSize: String,
     val filePath: String,
     val lastModified: String
)
