/*
 * Hosts the PVWebView, loading PaidViewpoint.server on a fresh start or restoring the saved
 * WebView state, and publishes itself through PaidViewpoint.activity. Back presses walk the web
 * history before closing. For web file uploads, openImageChooserActivity stores the WebView's
 * callback, offers gallery, photo or video, and launches the matching activity under a request
 * code. onActivityResult first passes every result to PVWebView.callbackManager, then answers and
 * clears the stored callback according to the code. setPageLoadingProgress shows a progress bar
 * until a page reaches 100.
 */
package com.rensaria.paidviewpoint.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.rensaria.paidviewpoint.Constants
import com.rensaria.paidviewpoint.PaidViewpoint
import com.rensaria.paidviewpoint.R
import com.rensaria.paidviewpoint.widgets.PVWebView
import io.sentry.Sentry
import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Below API 22 the StrictMode thread policy for this thread permits everything.
    if (Build.VERSION.SDK_INT < 22) {
      StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }
    PaidViewpoint.analytics = FirebaseAnalytics.getInstance(this)

    setContentView(R.layout.activity_main)

    // A saved bundle means the activity was recreated, so the previous page and history come back
    // instead of a fresh load.
    if (savedInstanceState != null) {
      findViewById<PVWebView>(R.id.webView).restoreState(savedInstanceState)
    } else {
      findViewById<PVWebView>(R.id.webView).loadUrl(PaidViewpoint.server, PVWebView.headers)
    }

    PaidViewpoint.activity = this
  }

  override fun onBackPressed() {
    if (findViewById<PVWebView>(R.id.webView).canGoBack()) {
      findViewById<PVWebView>(R.id.webView).goBack()
      Log.d(Constants.DEBUG_TAG, "Going to back history")
      return
    }
    Log.d(Constants.DEBUG_TAG, "Exiting")
    finish()
  }

  companion object {
    const val PERMISSION_REQUEST_CODE = 118
  }

  /**
   * Callback waiting between openImageChooserActivity and onActivityResult; each of the three
   * chooser codes answers it and then sets it to null.
   */
  private var fileUploadCallback: ValueCallback<Array<Uri?>>? = null
  /**
   * Output target handed to the camera; returned to the page when the photo result is RESULT_OK.
   */
  private var temporaryAvatarUri:Uri? = null
  private var temporaryVideoUri:Uri? = null

  fun openImageChooserActivity(filePathCallback: ValueCallback<Array<Uri?>>) {

    // The permission request is not awaited: the dialog below opens straight away, whatever the
    // user answers.
    if (ContextCompat.checkSelfPermission(
        this@MainActivity,
        Manifest.permission.CAMERA
      ) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(
        this@MainActivity,
        arrayOf(Manifest.permission.CAMERA),
        PERMISSION_REQUEST_CODE
      )
    }
    fileUploadCallback = filePathCallback

    // Item index becomes which: 0 is gallery, 1 is photo, 2 is video.
    AlertDialog.Builder(this@MainActivity)
      .setTitle("Select Action")
      .setItems(arrayOf<CharSequence>("Select from gallery", "Capture picture from camera", "Capture video from camera")) { _: DialogInterface?, which: Int ->
          when (which) {
            2 -> {
              try {
                // If creating the temp file throws IOException, nothing is launched and the stored
                // callback stays pending.
                val video = File.createTempFile(
                  "pv_${System.currentTimeMillis()}",  /* prefix */
                  ".mp4" /* suffix */
                )
                temporaryVideoUri = FileProvider.getUriForFile(
                  this@MainActivity,
                  packageName + ".provider",
                  video
                )

                val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                takeVideoIntent.putExtra(
                  MediaStore.EXTRA_OUTPUT,
                  temporaryVideoUri
                )
                startActivityForResult(takeVideoIntent, Constants.FILE_CHOOSER_VIDEO_CODE)
              } catch (e: IOException) {
                e.printStackTrace()
                Sentry.capture(e)
              }
            }
            1 -> {

              try {
                val image = File.createTempFile(
                  "pv_${System.currentTimeMillis()}",  /* prefix */
                  ".jpg" /* suffix */
                )
                temporaryAvatarUri = FileProvider.getUriForFile(
                  this@MainActivity,
                  packageName + ".provider",
                  image
                )

                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePictureIntent.putExtra(
                  MediaStore.EXTRA_OUTPUT,
                  temporaryAvatarUri
                )
                startActivityForResult(takePictureIntent, Constants.FILE_CHOOSER_CAMERA_CODE)
              } catch (e: IOException) {
                e.printStackTrace()
                Sentry.capture(e)
              }
            }
            // Gallery request initial process
            0 -> {
              // The wildcard type combined with EXTRA_MIME_TYPES limits the picker to images and
              // videos.
              val intent = Intent(Intent.ACTION_GET_CONTENT)
              intent.type = "*/*"
              intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*", "image/*"))
              startActivityForResult(intent, Constants.FILE_CHOOSER_RESULT_CODE)
            }
          }
      }
      .show()
  }

  /**
   * For example, 45 shows the bar at 45, and 100 or more hides it.
   */
  fun setPageLoadingProgress(value: Int) {
    findViewById<ProgressBar>(R.id.pageLoadingValue).progress = value
    findViewById<LinearLayout>(R.id.pageProgressBar).visibility = if (value < 100) View.VISIBLE else View.GONE
  }

  /**
   * Saves the WebView state into the bundle that onCreate restores from.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    findViewById<PVWebView>(R.id.webView).saveState(outState)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    Log.d(Constants.DEBUG_TAG, "[$requestCode] >> $resultCode: $data")

    // Every result goes to callbackManager first, whatever its request code.
    PVWebView.callbackManager.onActivityResult(requestCode, resultCode, data)

    // The three chooser codes return early and skip the super call; any other code falls through
    // to it.
    when (requestCode) {
      Constants.FILE_CHOOSER_RESULT_CODE -> {
        when (resultCode) {
          // parseResult turns the returned intent into the URI array the page expects.
          RESULT_OK -> {
            fileUploadCallback?.onReceiveValue(
              WebChromeClient.FileChooserParams.parseResult(
              resultCode,
              data
            ))
          }
          RESULT_CANCELED -> {
            fileUploadCallback?.onReceiveValue(null)
          }
        }
        // A result code other than OK or CANCELED still clears the callback without answering it.
        fileUploadCallback = null
        return
      }
      Constants.FILE_CHOOSER_CAMERA_CODE -> {
        when (resultCode) {
          RESULT_OK -> {
            // The camera wrote into the URI prepared before launch, so that URI is returned rather
            // than anything in data.
            fileUploadCallback?.onReceiveValue(arrayOf<Uri?>(temporaryAvatarUri))
          }
          RESULT_CANCELED -> {
            fileUploadCallback?.onReceiveValue(null)
          }
        }
        fileUploadCallback = null
        return
      }
      Constants.FILE_CHOOSER_VIDEO_CODE -> {
        when (resultCode) {
          RESULT_OK -> {
            fileUploadCallback?.onReceiveValue(arrayOf<Uri?>(temporaryVideoUri))
          }
          RESULT_CANCELED -> {
            fileUploadCallback?.onReceiveValue(null)
          }
        }
        fileUploadCallback = null
        return
      }
    }

    super.onActivityResult(requestCode, resultCode, data)
  }
}
