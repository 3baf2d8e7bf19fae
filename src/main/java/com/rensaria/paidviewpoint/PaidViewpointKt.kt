/*
 * On API 21 and 22 only, returns a context built from a blank Configuration in place of the
 * receiver; other API levels get the receiver back unchanged.
 */
@file:JvmName("PaidViewpointKt")

package com.rensaria.paidviewpoint

import android.content.Context
import android.content.res.Configuration
import android.os.Build

fun Context.getLollipopFixWebView(): Context {
  if (Build.VERSION.SDK_INT in 21..22) {
    return createConfigurationContext(Configuration())
  }
  return this
}
