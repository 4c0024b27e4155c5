/*
 * Groups app-wide helpers: two mutable strings shared between screens, resolving a display name
 * for a Uri, opening the app's store page, and checking connectivity. rateUs calls
 * isNetworkConnected first and starts the store intent only when a usable transport is reported.
 */
package com.zendazo.htmlviewer.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.widget.Toast

object Constant {

     var htmlFilePath: String = ""
     var webPageSourceCode: String = ""

     fun getFileNameFromUri(uri: Uri, context: Context): String? {
          var filename: String? = null

          // Content Uris ask the provider for its display name; an empty result leaves filename
          // null so the path fallback below runs.
          if (uri.scheme == "content") {
               // The !! makes a null cursor throw instead of falling through to the path fallback.
               val cursor = context.contentResolver.query(uri, null, null, null, null)!!
               filename = cursor.use {
                    if (cursor.moveToFirst()) {
                         cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    } else null
               }
          }

          // The fallback keeps the text after the last slash, e.g. the path
          // /storage/docs/page.html gives page.html; a path with no slash is returned whole.
          if (filename == null) {
               filename = uri.path!!
               val cut = filename.lastIndexOf('/')

               if (cut != -1) {
                    filename = filename.substring(cut + 1)
               }
          }

          return filename
     }


     fun rateUs(context: Context) {
          if (isNetworkConnected(context)) {
               // If no app handles the market scheme, ActivityNotFoundException is caught and
               // reported by toast instead of crashing.
               try {
                    val appId = context.packageName
                    val urlAppPage = "market://details?id=$appId"

                    val openURL = Intent(Intent.ACTION_VIEW)

                    openURL.data = Uri.parse(urlAppPage)
                    context.startActivity(openURL)

               } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "No app is able to perform this action", Toast.LENGTH_SHORT)
                         .show()
               }
          } else {
               Toast.makeText(context, "No internet connection found, Please Connect to the internet", Toast.LENGTH_SHORT)
                    .show()
          }
     }

     // Internet Connectivity Status
     fun isNetworkConnected(context: Context): Boolean {
          val connectivityManager =
               context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

          // From API M on, a network counts only when its capabilities report Wi-Fi, cellular or
          // Ethernet transport; any other transport returns false.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               val network =
                    connectivityManager.activeNetwork ?: return false
               val activeNetwork =
                    connectivityManager.getNetworkCapabilities(network) ?: return false

               return activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                     activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                     activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
          } else {

               // Older releases rely on NetworkInfo's connected flag, and no active network means
               // false.
               val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
               return activeNetworkInfo.isConnected
          }
     }
}
