// Stand-in for Fast Android Networking, which no registry here serves. It holds only the members
// that PaidViewpoint.kt and LoadActivity.kt call, and sends the requests for real with OkHttp.
package com.androidnetworking

import android.content.Context
import com.androidnetworking.common.ANRequest
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

object AndroidNetworking {
    internal var client = OkHttpClient()

    @JvmStatic
    fun initialize(context: Context) {
        client = OkHttpClient.Builder().cache(Cache(File(context.cacheDir, "http"), 10L * 1024 * 1024)).build()
    }

    @JvmStatic
    fun post(url: String) = ANRequest.PostRequestBuilder(url)
}
