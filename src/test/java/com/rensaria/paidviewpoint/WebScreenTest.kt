/*
 * Builds one MainActivity per test, with startApp() first, then calls the web view's clients and
 * PVWebView's bridge methods directly, as the page and the platform would. Results are read from
 * Robolectric's shadows: the last URL loaded, started intents, logs under the PAIDVIEWPOINT tag,
 * and shared preferences. Where the app posts work to the main thread, idle() runs it before
 * anything is checked.
 */
package com.rensaria.paidviewpoint

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import com.facebook.FacebookActivity
import com.rensaria.paidviewpoint.activities.MainActivity
import com.rensaria.paidviewpoint.widgets.PVFirebaseMessagingService
import com.rensaria.paidviewpoint.widgets.PVWebView
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.TimeUnit

/** MainActivity's web view, its clients and the PVAndroid bridge. */
@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    /**
     * Kept as a field so a test can recreate the same activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var main: MainActivity
    private lateinit var webView: PVWebView

    @Before
    fun setUp() {
        startApp()
        main = controller.setup().get()
        webView = main.findViewById(R.id.webView)
    }

    /**
     * Runs every task queued on the main looper, so work the app posted is done before the checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun progressBarAndRecreation() {
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        val chrome = shadowOf(webView).webChromeClient
        // Progress below 100 shows the bar with that value; 100 hides it.
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, main.findViewById<ProgressBar>(R.id.pageLoadingValue).progress)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pageProgressBar).visibility)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, main.findViewById<View>(R.id.pageProgressBar).visibility)

        chrome.onConsoleMessage(ConsoleMessage("hello", "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        // A console message is logged as "Console [CHROME]: level | text".
        assertEquals("Console [CHROME]: LOG | hello", ShadowLog.getLogsForTag("PAIDVIEWPOINT").last().msg)
        assertNotNull(chrome.defaultVideoPoster)

        shadowOf(webView).pushEntryToHistory("https://survey-site.example/surveys/3")
        // recreate() saves and restores instance state, which is where the history comes back
        // from.
        val recreated = controller.recreate().get().findViewById<WebView>(R.id.webView)
        // Restored from the saved history, not reloaded from the server
        assertEquals("https://survey-site.example/surveys/3", shadowOf(recreated).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        // Robolectric's web view keeps no history of its own: the pages are pushed as if visited
        shadowOf(webView).pushEntryToHistory(Constants.SITE_URL)
        shadowOf(webView).pushEntryToHistory("https://survey-site.example/surveys/1")
        val start = SystemClock.uptimeMillis()
        // A rightward drag at y=400, from x=100 to 500 in 100 ms, which the web view takes as a
        // swipe back: one goBack().
        for ((action, x, time) in listOf(Triple(MotionEvent.ACTION_DOWN, 100f, 0), Triple(MotionEvent.ACTION_MOVE, 300f, 50), Triple(MotionEvent.ACTION_UP, 500f, 100))) {
            webView.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, x, 400f, 0))
        }
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).pushEntryToHistory("https://survey-site.example/surveys/2")
        // With history left, back goes back instead of finishing; the next press finishes the
        // activity.
        main.onBackPressed()
        assertEquals(2, shadowOf(webView).goBackInvocations)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun linksAreRouted() {
        // Points PaidViewpoint.server at a local server so that the post made on the dashboard
        // route can be received.
        val site = siteStandIn()
        val client = shadowOf(webView).webViewClient
        // Feeds a main-frame GET with a user gesture to the web view client. False means the web
        // view loads the URL itself; true means the app handled it.
        fun route(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        // Facebook's login page stays in the web view.
        assertFalse(route("https://m.facebook.com/login"))

        // A mailto link is started as an ACTION_SENDTO intent and not loaded.
        assertTrue(route("mailto:help@survey-site.example"))
        val mail = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:help@survey-site.example", mail.dataString)

        // With a token stored and a session cookie, opening the dashboard also posts the token to
        // the server.
        PVFirebaseMessagingService.setToken("t9")
        CookieManager.getInstance().setCookie(PaidViewpoint.server, "session=s1")
        assertFalse(route(PaidViewpoint.server + "/dashboard"))
        val subscription = site.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/settings/push_subscriptions", subscription.path)
        assertEquals("token=t9", subscription.body.readUtf8())

        assertFalse(route(PaidViewpoint.server + "/logout"))
        // idle() runs queued main-thread work before the cleared cookie and the reload of the
        // server's root are checked.
        idle()
        assertNull(CookieManager.getInstance().getCookie(PaidViewpoint.server))
        assertEquals(PaidViewpoint.server, shadowOf(webView).lastLoadedUrl)

        // A survey-site URL is taken over and loaded by the app itself, with PVWebView.headers
        // added.
        assertTrue(route("https://survey-site.example/surveys/4"))
        assertEquals("https://survey-site.example/surveys/4", shadowOf(webView).lastLoadedUrl)
        assertEquals(PVWebView.headers, shadowOf(webView).lastAdditionalHttpHeaders)

        // A link opened as a new window goes out as ACTION_VIEW, and onCreateWindow returns false,
        // so no window is made.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://partner.example/offer"))
        assertFalse(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://partner.example/offer", opened.dataString)
        site.shutdown()
    }

    @Test
    fun hourPickerCallsBackWithTheHour() {
        fun pick(twentyFourHourClock: Boolean, hour: Int): String? {
            // Shows the hour picker for field "start" with callback "onHour"; idle() lets the
            // dialog attach under the tag "timepicker" before it is looked up.
            webView.showTimepicker(twentyFourHourClock, "start", "onHour")
            idle()
            val picker = main.supportFragmentManager.findFragmentByTag("timepicker") as TimePickerDialog
            picker.requireView().findViewById<RadialPickerLayout>(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker).setTime(Timepoint(hour))
            // Reports the set hour as if confirmed; the javascript URL loaded afterwards is what
            // pick() returns.
            picker.notifyOnDateListener()
            picker.dismiss()
            idle()
            return shadowOf(webView).lastLoadedUrl
        }
        // On a 12-hour clock, hour 0 is sent as '12' with true, 13 as '1' with false, and 12 as
        // '12' with false. On a 24-hour clock, 13 stays '13' with true.
        assertEquals("javascript:window.onHour('start', '12', true)", pick(false, 0))
        assertEquals("javascript:window.onHour('start', '1', false)", pick(false, 13))
        assertEquals("javascript:window.onHour('start', '12', false)", pick(false, 12))
        assertEquals("javascript:window.onHour('start', '13', true)", pick(true, 13))
    }

    @Test
    fun notificationSettingIsStored() {
        val prefs = main.getSharedPreferences("PAIDVIEWPOINT", Context.MODE_PRIVATE)
        val key = main.getString(R.string.notifications_channel)
        // Returns the value it stored under the notifications channel key.
        assertTrue(webView.syncNotificationsEnabled(true))
        assertTrue(prefs.getBoolean(key, false))
        assertFalse(webView.syncNotificationsEnabled(false))
        assertFalse(prefs.getBoolean(key, true))
    }

    @Test
    fun facebookLoginStartsAndItsCancelReachesTheCallback() {
        // Starts FacebookActivity for result; feeding a cancel back into MainActivity reaches the
        // login callback, which logs it.
        assertTrue(webView.authFacebook("onFacebook"))
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, login.intent.component!!.className)

        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        assertEquals("onCancel: called", ShadowLog.getLogsForTag("PAIDVIEWPOINT").last().msg)
    }
}
