/*
 * Hosts the app's web content in a WebView set up for JavaScript, DOM storage, zoom, cookies and
 * network-aware caching, and exposes itself to page scripts as the PVAndroid object. Page scripts
 * call the annotated methods to open a native hour picker, to start a Facebook login, or to store
 * the notification preference. Picker and login results go back to the page through a posted
 * javascript: URL that calls the window function whose name the page passed in. The companion's
 * headers are attached by PVWebViewClient when it loads URLs itself. The companion's
 * callbackManager is shared by every instance.
 */
package com.rensaria.paidviewpoint.widgets

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.content.edit
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.rensaria.paidviewpoint.PaidViewpoint
import com.rensaria.paidviewpoint.R
import com.rensaria.paidviewpoint.getLollipopFixWebView
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import io.sentry.Sentry
import java.util.Calendar
import org.json.JSONException

class PVWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : WebView(context.getLollipopFixWebView(), attrs, defStyleAttr, defStyleRes) {

    private var cookieManager = CookieManager.getInstance()
    private lateinit var gestureDetector: GestureDetector
    init {
        try {
            this.webViewClient = PVWebViewClient()
            this.webChromeClient = PVWebChromeClient()
            if(PaidViewpoint.isDebug()) {
                setWebContentsDebuggingEnabled(true)
            }
            setInitialScale(1)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Registers this view as window.PVAndroid, so page script can call only the methods
            // marked @JavascriptInterface.
            addJavascriptInterface(this, "PVAndroid")

            // The cache mode is chosen once, at construction. With cellular or Wi-Fi available,
            // pages load normally; otherwise cached copies are preferred even when stale, with the
            // network as fallback.
            if (verifyAvailableNetwork())
                settings.cacheMode = WebSettings.LOAD_DEFAULT
            else
                settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.blockNetworkImage = false
            settings.loadsImagesAutomatically = true
            settings.setSupportMultipleWindows(true)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.textZoom = 100
            settings.mediaPlaybackRequiresUserGesture = false
            // Replaces WebView's default user agent with the system http.agent property.
            settings.userAgentString = System.getProperty("http.agent");
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.loadWithOverviewMode = true
            settings.allowUniversalAccessFromFileURLs = true
            settings.setGeolocationEnabled(true)

            fitsSystemWindows = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.safeBrowsingEnabled = true
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true)
            }


            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(this, true)
            // This is the last step of the try block, and onTouchEvent depends on it having run,
            // because the lateinit field is only assigned here.
            gestureDetector = GestureDetector(PaidViewpoint.context(), PVGestureListener(this))
        } catch (exception: Exception) {
            // Construction errors are printed and reported to Sentry rather than rethrown, so the
            // view still exists with whatever settings were applied before the failure.
            exception.printStackTrace()
            Sentry.capture(exception)
        }
    }

    /**
     * The gesture detector only observes events and its result is ignored; WebView's own handling
     * decides the return value, so scrolling and zoom keep working.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    /**
     * Returns true only when the active network has cellular or Wi-Fi transport (API 23 and up),
     * or is connected as Wi-Fi or mobile on older versions. With no active network, a !! throws
     * NullPointerException, which is caught and turned into false.
     */
    private fun verifyAvailableNetwork():Boolean{
        return try {
            val connectivityManager = PaidViewpoint.context()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork!!)!!
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            } else {
                val networkInfo = connectivityManager.activeNetworkInfo!!
                networkInfo.isConnected &&
                        (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
            }
        } catch (ex: NullPointerException) {
            false
        }
    }

    /**
     * jsCallback names a function on window that receives period unchanged, the hour as a string,
     * and an AM flag.
     */
    @JavascriptInterface
    fun showTimepicker(twentyFourHourClock: Boolean, period: String, jsCallback: String) {
        val calendar = Calendar.getInstance()
        // The picker opens at the current hour with minutes disabled.
        val instance = TimePickerDialog.newInstance({ view, hour, minute, second ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, 0)

            var localHour = hour;
            var meridiem = true

            // Convert to a 12-hour clock; meridiem is true for AM
            if (!twentyFourHourClock) {
                // Example in 12-hour mode: hour 13 gives localHour 1 and meridiem false; hour 0
                // gives 12 and true; hour 12 stays 12 with false.
                meridiem = hour < 12
                if (hour >= 13)
                    localHour = hour - 12
                if (hour == 0)
                    localHour = 12
            }


            post {
                // With jsCallback "onHour" and period "start", the page runs
                // window.onHour('start', '1', false).
                loadUrl("javascript:window.$jsCallback('$period', '$localHour', $meridiem)")
            }

        }, calendar.get(Calendar.HOUR_OF_DAY), 0, twentyFourHourClock)
        instance.enableMinutes(false)
        // Requires PaidViewpoint.activity to be set; the !! throws if it is null.
        instance.show(PaidViewpoint.activity!!.supportFragmentManager, "timepicker")
    }

    @JavascriptInterface
    fun authFacebook(jsCallback: String):Boolean {
        // Each call registers a new callback on the shared callbackManager. Cancel and error are
        // only logged, so jsCallback runs only after a successful login and profile request.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                Log.d("PAIDVIEWPOINT", "onCancel: called")
            }

            override fun onError(error: FacebookException) {
                Log.d("PAIDVIEWPOINT", "onError: ${error.localizedMessage}")
            }

            override fun onSuccess(result: LoginResult) {
                Log.d("PAIDVIEWPOINT", "onSuccess: userId ${result.accessToken.userId}")

                val parameters = Bundle()
                parameters.putString("fields", "id, email, first_name, last_name, gender, age_range")

                // Asks for the listed profile fields of the logged-in user. The returned JSON
                // object is written into the script as the callback's argument.
                GraphRequest.newMeRequest(result.accessToken) { fbObject, response ->
                    Log.v("Login Success", "$response")
                    try {
                        Log.d("PAIDVIEWPOINT", "onSuccess: fbObject ${fbObject}")
                        post {
                            loadUrl("javascript:window.$jsCallback(${fbObject})")
                        }
                    } catch (e: JSONException) {
                        Log.e("PAIDVIEWPOINT", "FaceBook JSONException: ${e.localizedMessage}")
                        post {
                            loadUrl("javascript:window.$jsCallback()")
                        }

                    }
                }.apply {
                    this.parameters = parameters
                }.executeAsync()

            }
        })

        // The true returned below only means the login flow was started, not that it succeeded.
        LoginManager.getInstance().logInWithReadPermissions(PaidViewpoint.activity!!, listOf("public_profile, id, email, first_name, last_name, gender, age_range"))

        return true
    }
    @JavascriptInterface
    fun syncNotificationsEnabled(enable: Boolean): Boolean {
        Log.e("[PVWEBVIEW@JAVASCRIPT]", "Event: (syncNotificationsEnabled) ${enable}")
        // The flag is stored in the PAIDVIEWPOINT preferences under the key named by the
        // notifications_channel string resource.
        val channel = PaidViewpoint.instance!!.getString(R.string.notifications_channel)
        val settings = PaidViewpoint.context().getSharedPreferences("PAIDVIEWPOINT", Context.MODE_PRIVATE)
        settings.edit {
            remove(channel)
            putBoolean(channel, enable)
        }

        // edit applies the change to the in-memory preferences before returning, so this read
        // gives back enable.
        return settings.getBoolean(channel, false)

    }

    companion object {
        /**
         * Sent on every load that PVWebViewClient performs through its own loadUrl call.
         */
        var headers: HashMap<String, String> = hashMapOf("x-paidviewpoint-ver" to PaidViewpoint.version())
        val callbackManager = CallbackManager.Factory.create()
    }
}
