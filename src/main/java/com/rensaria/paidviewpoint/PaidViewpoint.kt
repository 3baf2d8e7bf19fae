/*
 * Sets up the Application subclass and a companion object that holds process-wide state and
 * helpers. The init block stores the instance at construction, and every helper reaches the
 * application context through it. The companion also holds mutable state: the server base, which
 * LoadActivity may replace before MainActivity loads it; the live MainActivity; and the analytics
 * instance. post() sends a form request with the WebView cookies for that server on a background
 * thread and only logs the JSON reply.
 */
package com.rensaria.paidviewpoint

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import android.webkit.CookieManager
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.rensaria.paidviewpoint.activities.MainActivity
import io.sentry.Sentry
import org.json.JSONObject

class PaidViewpoint: Application() {
    companion object {
        /**
         * Assigned in init; context() and each helper built on it throws NullPointerException
         * while this is still null.
         */
        var instance: PaidViewpoint? = null
        /**
         * Base address that MainActivity loads and whose cookies post() attaches, whatever url
         * post() is given.
         */
        var server: String = Constants.SITE_URL
        var activity: MainActivity? = null
        var analytics: FirebaseAnalytics? = null

        fun context(): Context {
            return instance!!.applicationContext
        }

        fun notificationManager(): NotificationManager {
          return context().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        /**
         * Finds launcher activities and returns the name of the first one whose package equals
         * this app's package (case-insensitive), or null when none match.
         */
        fun getLauncherClassName(): String? {
          val packageManager = context().packageManager
          val intent = Intent(Intent.ACTION_MAIN)
          intent.addCategory(Intent.CATEGORY_LAUNCHER)

          val resolveInfoList = packageManager.queryIntentActivities(intent, 0)
          for (resolveInfo in resolveInfoList!!) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals(
                    context().packageName,
                true
              )
            ) {
              return resolveInfo.activityInfo.name
            }
          }

          return null
        }

        fun version(): String {
            val info = context().packageManager.getPackageInfo(
                context().packageName,
                0
            )

            return info.versionName
        }

        /**
         * Non-zero only when the FLAG_DEBUGGABLE bit is set in the app's flags.
         */
        fun isDebug(): Boolean {
            return 0 != (context().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        }

        /**
         * The caller gets no result; the response or error is only logged, and the request itself
         * runs on a new thread.
         */
        fun post(url: String, params: HashMap<String, Any>) {
            try {
                val cookieManager = CookieManager.getInstance()
                val requestBuilder = AndroidNetworking.post(url)
                    .setPriority(Priority.MEDIUM)
                    .addHeaders("Cookie", cookieManager.getCookie(server))

                Log.d("[SERVER@POST]", url)
                // Only header names are logged, the session cookie stays out of the log
                Log.d("[SERVER@POST]", requestBuilder.build().headers.names().toString())
                Log.d("[SERVER@POST]", params.toString())

                requestBuilder.setUserAgent(System.getProperty("http.agent"))

                // The body parameters are added and the request is built inside the thread, so the
                // caller never waits for it.
                val thread = Thread {
                    requestBuilder.addUrlEncodeFormBodyParameter(params)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject) {
                                Log.d("[SERVER@RESPONSE]", response.toString())
                            }

                            override fun onError(err: ANError) {
                                Log.d("[SERVER@ERROR]", err.toString())
                            }
                        })
                }

                thread.start()
            } catch (ex: java.lang.IllegalStateException) {
                ex.printStackTrace()
            } catch (ex: NullPointerException) {
                ex.printStackTrace()
            }
        }
    }

    init {
        // Runs when the Application is constructed, before onCreate, so instance is set before any
        // activity calls context().
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // Install Sentry exception handler
        Sentry.init(Constants.SENTRY_DSN)
    }
}
