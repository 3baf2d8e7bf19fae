// Stand-in for Fast Android Networking, which no registry here serves. It holds only the members
// that PaidViewpoint.kt and LoadActivity.kt call, and sends the requests for real with OkHttp.
package com.androidnetworking

import android.content.Context
import com.androidnetworking.common.ANRequest
import okhttp3.OkHttpClient

object AndroidNetworking {
    internal val client = OkHttpClient()

    /** OkHttp's defaults serve the app's form posts, so there is nothing to set up. */
    @JvmStatic
    fun initialize(context: Context) = Unit

    @JvmStatic
    fun post(url: String) = ANRequest.PostRequestBuilder(url)
}
