/*
 * Drives MainActivity's file chooser as the page would. The web chrome client's onShowFileChooser
 * gets a ValueCallback, and a click in the list dialog it shows starts an activity for result. A
 * faked result fed back through the activity then reaches that callback. ShadowFileChooserParams
 * supplies the platform's result parsing, which the gallery answer depends on. All answers land in
 * one list in order, so each check removes what it expects, and the list's size shows whether
 * anything extra arrived.
 */
package com.rensaria.paidviewpoint

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.rensaria.paidviewpoint.activities.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * Stand-in for the device's WebView provider, which Robolectric does not have, where MainActivity
 * parses a chooser result: the result's data URI when it is OK, else null.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * JvmStatic makes parseResult a static Java method, matching the static platform method it
         * replaces. RESULT_OK with a data URI gives a one-element array; a canceled result, or no
         * data URI, gives null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** The page's file input, answered from the gallery, a photo or a video. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class FileUploadTest {
    @Test
    fun eachSourceAnswersThePageOnce() {
        startApp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = main.findViewById<WebView>(R.id.webView)
        val answers = mutableListOf<Array<Uri?>?>()

        // Each call registers a fresh callback before clicking; items 0, 1 and 2 are gallery,
        // photo and video.
        fun choose(item: Int, action: String): Intent {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers.add(it) }, null)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
            val intent = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(action, intent.action)
            return intent
        }

        val gallery = choose(0, Intent.ACTION_GET_CONTENT)
        // The gallery offers videos and images, in that order.
        assertArrayEquals(arrayOf("video/*", "image/*"), gallery.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val picked = Uri.parse("content://media/external/images/media/1")
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.removeAt(0))

        for ((item, action) in listOf(1 to MediaStore.ACTION_IMAGE_CAPTURE, 2 to MediaStore.ACTION_VIDEO_CAPTURE)) {
            val capture = choose(item, action)
            val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("com.rensaria.paidviewpoint.provider", output.authority)
            // The camera sends back no data, so the answer must be the output URI that the app
            // chose.
            shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
            assertArrayEquals(arrayOf(output), answers.removeAt(0))
            // A repeated result for the same capture adds nothing, because the callback is
            // answered only once.
            shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
            assertEquals(0, answers.size)
        }

        shadowOf(main).receiveResult(choose(0, Intent.ACTION_GET_CONTENT), Activity.RESULT_CANCELED, null)
        // single() also fails if the cancel added more than one answer.
        assertNull(answers.single())
    }
}
