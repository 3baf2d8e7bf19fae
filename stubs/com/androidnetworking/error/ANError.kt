// Stand-in for Fast Android Networking's error (see AndroidNetworking.kt).
package com.androidnetworking.error

class ANError(
    message: String,
    cause: Throwable? = null,
    val errorCode: Int = 0,
    val errorBody: String? = null
) : Exception(message, cause) {
    override fun toString() = "ANError(code=$errorCode, message=$message, body=$errorBody)"
}
