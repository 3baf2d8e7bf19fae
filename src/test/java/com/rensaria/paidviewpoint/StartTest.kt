/*
 * Starts the app as the launcher would in a release build. The application object must be
 * PaidViewpoint with a Sentry client set up. The launcher intent must go through LoadActivity to
 * MainActivity and open SITE_URL.
 */
package com.rensaria.paidviewpoint

import android.webkit.WebView
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The README's start command: the launcher intent in a release build. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheSiteWithTheVersionHeader() {
        startApp()
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is PaidViewpoint)
        assertNotNull(Sentry.getStoredClient())

        val main = launch(launcherIntent())
        val webView = shadowOf(main.findViewById<WebView>(R.id.webView))
        // Printed so the test output shows the screen and what it loaded.
        println("Screen: ${main.javaClass.simpleName}, loading ${webView.lastLoadedUrl} with ${webView.lastAdditionalHttpHeaders}")
        assertEquals(Constants.SITE_URL, webView.lastLoadedUrl)
        // This is an exact map, so the version header is the only extra header sent.
        assertEquals(mapOf("x-paidviewpoint-ver" to "1.0.0"), webView.lastAdditionalHttpHeaders)
    }
}
