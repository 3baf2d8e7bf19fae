package com.rensaria.paidviewpoint

import android.content.Intent
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.rensaria.paidviewpoint.activities.LoadActivity
import com.rensaria.paidviewpoint.activities.MainActivity
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

/**
 * Starts the app as a new process would: the server back at its first value, and the manifest's
 * content providers created, which Robolectric does not do.
 */
fun startApp() {
    // The server is a static that would otherwise carry over from earlier tests.
    PaidViewpoint.server = Constants.SITE_URL
    // Clears the default FirebaseApp so that the provider below makes a fresh one.
    FirebaseApp.clearInstancesForTest()
    // The authorities must match the manifest's entries.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.rensaria.paidviewpoint.firebaseinitprovider")
    Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.rensaria.paidviewpoint.FacebookInitProvider")
}

/** OkHttp's MockWebServer on 127.0.0.1 in place of the survey site, which can't be reached here. */
fun siteStandIn(): MockWebServer {
    val site = MockWebServer()
    // Port 0 takes any free port.
    site.start(InetAddress.getByName("127.0.0.1"), 0)
    PaidViewpoint.server = site.url("/").toString().trimEnd('/')
    return site
}

/** Runs LoadActivity with the intent, then what is done on its screen, then the MainActivity that it starts. */
fun launch(intent: Intent, onLoadScreen: (LoadActivity) -> Unit = {}): MainActivity {
    val load = Robolectric.buildActivity(LoadActivity::class.java, intent).setup().get()
    // Runs before the started activity is read, so buttons that start MainActivity are seen.
    onLoadScreen(load)
    val next = shadowOf(load).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    // MainActivity is built from the exact intent that LoadActivity started, carrying its URL.
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
}

fun launcherIntent(): Intent {
    val context = RuntimeEnvironment.getApplication()
    return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
}
