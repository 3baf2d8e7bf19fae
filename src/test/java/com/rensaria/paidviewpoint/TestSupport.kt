package com.rensaria.paidviewpoint

import android.content.Intent
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.rensaria.paidviewpoint.activities.LoadActivity
import com.rensaria.paidviewpoint.activities.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a new process would: the server back at its first value, and the manifest's
 * content providers created, which Robolectric does not do.
 */
fun startApp() {
    PaidViewpoint.server = Constants.SITE_URL
    FirebaseApp.clearInstancesForTest()
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.rensaria.paidviewpoint.firebaseinitprovider")
    Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.rensaria.paidviewpoint.FacebookInitProvider")
}

/** Runs LoadActivity with the intent and then the MainActivity that it starts. */
fun launch(intent: Intent): MainActivity {
    val load = Robolectric.buildActivity(LoadActivity::class.java, intent).setup().get()
    val next = shadowOf(load).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
}

fun launcherIntent(): Intent {
    val context = RuntimeEnvironment.getApplication()
    return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
}
