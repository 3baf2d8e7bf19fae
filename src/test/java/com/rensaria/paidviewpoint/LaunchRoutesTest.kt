/*
 * Starts LoadActivity with one intent at a time through launch() and checks the URL that the
 * resulting MainActivity's web view last loaded. It covers three routes: a browsable link, which
 * opens only on a known host; a push "link" extra given as a path; and the server picker that a
 * debuggable build shows. PaidViewpoint.server is kept between launches, so startApp() runs again
 * before each one.
 */
package com.rensaria.paidviewpoint

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.rensaria.paidviewpoint.activities.LoadActivity
import com.rensaria.paidviewpoint.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Where LoadActivity opens the app. */
@RunWith(RobolectricTestRunner::class)
class LaunchRoutesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startApp()

    private fun loadedUrl(main: MainActivity) = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun deepLinkOnAKnownHostOpensThatUrl() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://survey-site.example/surveys/5"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // resolveActivity uses the manifest's intent filters, so this checks that the link reaches
        // LoadActivity at all.
        val resolved = context.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(LoadActivity::class.java.name, resolved.name)
        assertEquals("https://survey-site.example/surveys/5", loadedUrl(launch(link.setClassName(context, resolved.name))))

        startApp()
        val unknown = Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x")).setClass(context, LoadActivity::class.java)
        // A host the app does not know falls back to the site's root.
        assertEquals(Constants.SITE_URL, loadedUrl(launch(unknown)))
    }

    @Test
    fun pushLinkExtraOpensThatPathOnTheServer() {
        val push = Intent(context, LoadActivity::class.java).putExtra("link", "/surveys/7")
        // The extra is a path appended to the server: "/surveys/7" opens SITE_URL + "/surveys/7".
        assertEquals(Constants.SITE_URL + "/surveys/7", loadedUrl(launch(push)))
    }

    @Test
    fun debugBuildShowsTheServerPicker() {
        fun pick(vararg buttons: Int, typed: String? = null): String {
            startApp()
            // Set after startApp() and before launching, so LoadActivity sees a debuggable build;
            // the flag is not cleared afterwards.
            context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            return loadedUrl(launch(launcherIntent()) { load ->
                assertEquals(View.VISIBLE, load.findViewById<View>(R.id.debugFrame).visibility)
                for (button in buttons) load.findViewById<View>(button).performClick()
                // Only the custom button takes typed input: its layout shows and the list of
                // servers hides.
                if (typed != null) {
                    assertEquals(View.VISIBLE, load.findViewById<View>(R.id.defineShardLayout).visibility)
                    assertEquals(View.GONE, load.findViewById<View>(R.id.selectShardLayout).visibility)
                    load.findViewById<EditText>(R.id.custText).setText(typed)
                    load.findViewById<View>(R.id.okCustButton).performClick()
                }
            })
        }
        assertEquals(Constants.SITE_URL, pick(R.id.prodButton))
        assertEquals(Constants.STAGING_URL, pick(R.id.stageButton))
        assertEquals("https://custom.example", pick(R.id.custButton, typed = "https://custom.example"))
    }
}
