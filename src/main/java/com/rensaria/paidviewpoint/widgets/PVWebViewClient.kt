/*
 * Decides how navigation inside the web view is handled, and logs page starts, requests and load
 * errors. shouldOverrideUrlLoading tests the URL in order: Facebook, mailto, dashboard, then
 * logout. Any other URL is reloaded by the client with PVWebView.headers attached. Returning false
 * lets the WebView load the URL itself; returning true means the client has handled it.
 */
package com.rensaria.paidviewpoint.widgets

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.rensaria.paidviewpoint.PaidViewpoint
import io.sentry.Sentry

class PVWebViewClient : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("PAIDVIEWPOINT", "[START LOADING] $url");
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        try {
            val url = request!!.url.toString()
            if (url.contains(Regex("((m|www).)?facebook\\.com"))) {
                return false
            } else if (url.startsWith("mailto:")) {
                try {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-activity context.
                    PaidViewpoint.context().startActivity(intent)
                } catch (exception: Exception) {
                    Log.e("PAIDVIEWPOINT", exception.localizedMessage)
                    Sentry.capture(exception)
                }
                // Reloads the current page after the mail intent is handed off, and true stops the
                // WebView from loading the mailto URL.
                view?.reload();
                return true
            } else if (url.contains("/dashboard")) {
                // Every navigation to a dashboard URL posts the push token to the server, then
                // lets the page load normally.
                PaidViewpoint.post("${PaidViewpoint.server}/settings/push_subscriptions", hashMapOf("token" to PVFirebaseMessagingService.getToken()))
                return false
            } else if (url.contains("/logout")) {
                // Clears all cookies, then loads the server root once clearing finishes. The
                // logout URL itself still loads, because false is returned.
                CookieManager.getInstance().removeAllCookies { value: Boolean ->
                    view?.loadUrl(PaidViewpoint.server)
                }
                return false
            }
            // Loading again through loadUrl attaches the version header; true cancels the
            // WebView's original load.
            view?.loadUrl(url, PVWebView.headers)
            return true
        }catch (error: Exception){
            error.printStackTrace()
            Sentry.capture(error)
            return false
        }
    }

    /**
     * Only logs the method and URL; returning null lets the WebView fetch the resource itself.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request!!.url.toString()
        Log.d("PAIDVIEWPOINT", "[${request.method}] $url");

        return null
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // errorCode and description are only read on API 23 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.w("PAIDVIEWPOINT", "WebViewClient Error: [${error?.errorCode}] ${error?.description}")
        }
        super.onReceivedError(view, request, error)
    }


    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        Log.w("PAIDVIEWPOINT", "WebViewClient HttpError: $errorResponse")
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onPageFinished(view: WebView?, url: String?) {}
}
