/*
 * Runs as the entry screen. It decides which server base MainActivity will open, then starts
 * MainActivity and finishes itself. A deep-link URI, or failing that a "link" extra such as a
 * notification payload, wins if its scheme and host match production or staging. Otherwise
 * debuggable builds show a picker for production, staging or a typed address, and other builds go
 * straight to the default. It also creates the analytics instance and initializes the networking
 * library that PaidViewpoint.post relies on.
 */
package com.rensaria.paidviewpoint.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.AndroidNetworking
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.rensaria.paidviewpoint.Constants
import com.rensaria.paidviewpoint.PaidViewpoint
import com.rensaria.paidviewpoint.R

class LoadActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    PaidViewpoint.analytics = FirebaseAnalytics.getInstance(this)
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);

    setContentView(R.layout.activity_load)

    AndroidNetworking.initialize(PaidViewpoint.context())

    var data = if (intent != null) intent.data else null

    // Extras are read only when there is no data URI; the value of a "link" key (any case) is
    // appended to the current server with no separator, and a later matching key overwrites an
    // earlier one.
    if (intent.extras != null && data == null) {
      for (key: String in intent.extras!!.keySet()) {
        Log.d("[FIREBASE@Service]", key + " => " + intent.extras!!.get(key))
        if (key.equals("link", true)) {
          data = Uri.parse(PaidViewpoint.server + intent.extras!!.get(key))
        }
      }
    }

    Log.e("DATA@LoadActivity", data.toString())

    // On a match the whole URI, path included, becomes the server, so MainActivity opens that page
    // directly.
    if (data != null && isKnownServer(data)) {
      PaidViewpoint.server = data.toString()
      startPV()
    } else if (PaidViewpoint.isDebug()) {
      Log.d(Constants.DEBUG_TAG, "Version: " + PaidViewpoint.version())
      findViewById<FrameLayout>(R.id.debugFrame).visibility = View.VISIBLE
      findViewById<Button>(R.id.prodButton).setOnClickListener {
        startPV()
      }
      findViewById<Button>(R.id.stageButton).setOnClickListener {
        PaidViewpoint.server = Constants.STAGING_URL
        startPV()
      }
      findViewById<Button>(R.id.custButton).setOnClickListener {
        findViewById<LinearLayout>(R.id.selectShardLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.defineShardLayout).visibility = View.VISIBLE
      }
      findViewById<Button>(R.id.okCustButton).setOnClickListener {
        // The typed text is used as the server exactly as entered.
        PaidViewpoint.server = findViewById<EditText>(R.id.custText).text.toString()

        startPV()
      }
    } else {
      startPV()
    }
  }

  /**
   * Compares scheme and host case-insensitively and ignores port and path; a URI without a host is
   * rejected.
   */
  private fun isKnownServer(uri: Uri): Boolean {
    val host = uri.host ?: return false
    return listOf(Constants.SITE_URL, Constants.STAGING_URL).any {
      val base = Uri.parse(it)
      uri.scheme.equals(base.scheme, true) && host.equals(base.host, true)
    }
  }

  private fun startPV() {
    val intent = Intent(this, MainActivity::class.java)
    startActivity(intent)
    // Finishing removes this screen, so going back from MainActivity does not return here.
    this.finish()
  }
}
