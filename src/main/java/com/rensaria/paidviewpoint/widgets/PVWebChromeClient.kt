/*
 * Connects WebView page events to the app. Console lines and JavaScript dialogs are logged, file
 * picking and load progress are passed to the current activity, and new-window requests open the
 * tapped link in another app. The dialog handlers return false, so the WebView's own handling of
 * alerts, confirms and prompts still runs.
 */
package com.rensaria.paidviewpoint.widgets

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.rensaria.paidviewpoint.PaidViewpoint
import com.rensaria.paidviewpoint.R

import io.sentry.Sentry

class PVWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.i("PAIDVIEWPOINT", "Console [CHROME]: " + consoleMessage?.messageLevel() + " | " + consoleMessage?.message())
        return super.onConsoleMessage(consoleMessage)
    }

    override fun getDefaultVideoPoster(): Bitmap? {

        // When the platform has no poster, the app logo is shown in place of a video's first
        // frame.
        return if (super.getDefaultVideoPoster() == null) {
            BitmapFactory.decodeResource(PaidViewpoint.context().resources,
                R.drawable.logo)
        } else
            super.getDefaultVideoPoster()
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri?>>, fileChooserParams: FileChooserParams?): Boolean {
        // Returning true takes ownership of the callback, which must later get a value, even null,
        // or the page cannot open the chooser again.
        PaidViewpoint.activity!!.openImageChooserActivity(filePathCallback)
        return true
    }

    override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message?): Boolean {
        Log.e("PAIDVIEWPOINT", "onCreateWindow >> $resultMsg")

        val result = view.hitTestResult
        // The hit test extra is the link under the last touch. If there is one, it is handed to
        // ACTION_VIEW and false is returned, so no new WebView window is created.
        if (result.extra != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(result.extra))
                view.context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                Sentry.capture(e)
            }
            return false
        }

        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
        Log.d("PAIDVIEWPOINT", "[OnJSAlert] $message")
        return false
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
        Log.d("PAIDVIEWPOINT", "[OnJSAlert] $message")
        return false
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
        Log.d("PAIDVIEWPOINT", "[OnJSPrompt] $message")
        return false
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Progress runs from 0 to 100 and is forwarded to the activity on every change.
        PaidViewpoint.activity!!.setPageLoadingProgress(newProgress)
    }
}
