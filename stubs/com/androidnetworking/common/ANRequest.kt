// Stand-in for Fast Android Networking's request and builder (see AndroidNetworking.kt).
package com.androidnetworking.common

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

enum class Priority { LOW, MEDIUM, HIGH, IMMEDIATE }

class ANRequest(private val request: Request) {
    val headers: Headers get() = request.headers

    /** Sends the request on OkHttp's threads; a JSON reply goes to onResponse, anything else to onError. */
    fun getAsJSONObject(listener: JSONObjectRequestListener) {
        // Callbacks run on an OkHttp thread; the library delivers them on the main thread.
        AndroidNetworking.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = listener.onError(ANError(e.toString(), e))

            override fun onResponse(call: Call, response: Response) = response.use {
                val body = it.body!!.string()
                if (!it.isSuccessful) {
                    listener.onError(ANError("HTTP ${it.code}", null, it.code, body))
                    return
                }
                val json = try {
                    JSONObject(body)
                } catch (e: JSONException) {
                    listener.onError(ANError(e.toString(), e, it.code, body))
                    return
                }
                listener.onResponse(json)
            }
        })
    }

    /** A urlencoded form POST; build() may be called more than once. */
    class PostRequestBuilder(private val url: String) {
        private val headers = Headers.Builder()
        private val form = FormBody.Builder()

        // OkHttp sends calls in the order they come, so the priority is not used.
        fun setPriority(priority: Priority) = this

        fun addHeaders(key: String, value: String) = apply { headers.set(key, value) }

        fun setUserAgent(userAgent: String?) = apply { if (userAgent != null) headers.set("User-Agent", userAgent) }

        fun addUrlEncodeFormBodyParameter(params: Map<String, Any>) = apply {
            params.forEach { (key, value) -> form.add(key, value.toString()) }
        }

        fun build() = ANRequest(Request.Builder().url(url).headers(headers.build()).post(form.build()).build())
    }
}
