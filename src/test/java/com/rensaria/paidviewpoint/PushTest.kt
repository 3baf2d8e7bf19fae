/*
 * Exercises PVFirebaseMessagingService and PaidViewpoint.post against a local MockWebServer that
 * siteStandIn() makes the app's server. The posts go out on OkHttp's threads, so each test queues
 * a reply first and then waits. nextRequest() waits up to ten seconds for what the server
 * received, and awaitLog() waits for what the app logged about the reply. setUp plants a session
 * cookie and a user agent so the posted headers can be matched exactly, and tearDown stops the
 * server.
 */
package com.rensaria.paidviewpoint

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import com.google.firebase.messaging.RemoteMessage
import com.rensaria.paidviewpoint.activities.LoadActivity
import com.rensaria.paidviewpoint.widgets.PVFirebaseMessagingService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.util.concurrent.TimeUnit

/** Push tokens and messages, and the posts that tell the survey site. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var site: MockWebServer
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startApp()
        site = siteStandIn()
        // Must follow siteStandIn(), which changes PaidViewpoint.server; set earlier, the cookie
        // would belong to the old host and the post would carry none.
        CookieManager.getInstance().setCookie(PaidViewpoint.server, "session=s1")
        // The post's User-Agent is checked against this exact value below.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Robolectric)")
    }

    @After
    fun tearDown() = site.shutdown()

    /** The service that Firebase finds for this package's messaging events. */
    private fun messagingService(): PVFirebaseMessagingService {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        // Confirms the manifest declares the service for this action, so Firebase would deliver to
        // it.
        assertEquals(PVFirebaseMessagingService::class.java.name, context.packageManager.resolveService(event, 0)!!.serviceInfo.name)
        return Robolectric.buildService(PVFirebaseMessagingService::class.java, event).create().get()
    }

    /**
     * takeRequest() returns null on timeout, which the !! turns into a failure.
     */
    private fun nextRequest(): RecordedRequest = site.takeRequest(10, TimeUnit.SECONDS)!!

    private fun awaitLog(tag: String): String {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to ten seconds; single() then requires exactly one log under
        // the tag.
        while (ShadowLog.getLogsForTag(tag).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return ShadowLog.getLogsForTag(tag).single().msg
    }

    @Test
    fun newTokenIsStoredAndPosted() {
        site.enqueue(MockResponse().setBody("{}"))
        // No token is stored before onNewToken.
        assertEquals("", PVFirebaseMessagingService.getToken())
        messagingService().onNewToken("t1")
        assertEquals("t1", PVFirebaseMessagingService.getToken())

        val request = nextRequest()
        assertEquals("POST /settings/push_subscriptions HTTP/1.1", request.requestLine)
        // Sent as a urlencoded form body, so the token shows as token=t1.
        assertEquals("token=t1", request.body.readUtf8())
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"))
        assertEquals("session=s1", request.getHeader("Cookie"))
        assertEquals("Dalvik/2.1.0 (Robolectric)", request.getHeader("User-Agent"))
    }

    @Test
    fun messageIsReportedAndShownAsANotificationThatOpensItsLink() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        site.enqueue(MockResponse().setBody("{}"))
        // A data-only message is reported but has nothing to show
        messagingService().onMessageReceived(RemoteMessage(Bundle().apply { putString("survey", "9") }))
        assertEquals("/events/webpush_received", nextRequest().path)
        // A message with nothing to show leaves no notification under the app's notification id.
        assertNull(shadowOf(manager).getNotification(Constants.FIREBS_NOTIFICATION_CODE))

        site.enqueue(MockResponse().setBody("{}"))
        val payload = Bundle().apply {
            // The gcm.n. keys make up the message's notification part; without them, as above,
            // nothing is shown.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New survey")
            putString("gcm.n.body", "Five minutes")
            putString("gcm.n.link", "/surveys/9")
        }
        messagingService().onMessageReceived(RemoteMessage(payload))
        assertEquals("/events/webpush_received", nextRequest().path)

        val notification = shadowOf(manager).getNotification(Constants.FIREBS_NOTIFICATION_CODE)
        assertEquals(context.getString(R.string.notifications_channel), notification.channelId)
        assertEquals("New survey", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Five minutes", notification.extras.getString(Notification.EXTRA_TEXT))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LoadActivity::class.java.name, opens.component!!.className)
        // The link is a path, opened on the current server, here the MockWebServer.
        assertEquals(PaidViewpoint.server + "/surveys/9", opens.dataString)
    }

    @Test
    fun postLogsTheJsonReplyOrTheError() {
        site.enqueue(MockResponse().setBody("""{"ok":true}"""))
        PaidViewpoint.post(PaidViewpoint.server + "/a", hashMapOf("n" to 1))
        // awaitLog() returns the whole logged message, so the JSON reply must be logged exactly as
        // received.
        assertEquals("""{"ok":true}""", awaitLog("[SERVER@RESPONSE]"))
        // A map value is sent with toString(): 1 becomes n=1.
        assertEquals("n=1", nextRequest().body.readUtf8())

        site.enqueue(MockResponse().setResponseCode(500))
        PaidViewpoint.post(PaidViewpoint.server + "/b", HashMap())
        // A 500 goes to onError, and ANError's toString() puts the code in the message as
        // code=500.
        assertTrue(awaitLog("[SERVER@ERROR]").contains("code=500"))
    }
}
