/*
 * Forwards the page script's notification call, with its title and text unchanged, to the
 * NotificationHelper that was passed in.
 */
package com.example.melvn

import android.content.Context
import android.webkit.JavascriptInterface

// The bridge that the weather page's script calls as the global "Android".
class WebAppInterface(context: Context, private val notificationHelper: NotificationHelper) {

    /**
     * A WebView exposes only methods that carry this annotation to the page's script.
     */
    @JavascriptInterface
    fun showNotification(title: String, text: String) {
        notificationHelper.showNotification(title, text)
    }
}
