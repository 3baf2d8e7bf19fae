/*
 * Holds app-wide constants: a log tag, the production and staging server bases, the
 * error-reporting endpoint, two thresholds and a set of request codes.
 */
package com.rensaria.paidviewpoint

class Constants {
    companion object {
        const val DEBUG_TAG: String             = "PAIDVIEWPOINT"
        const val SITE_URL: String              = "https://survey-site.example"
        const val STAGING_URL: String           = "https://staging-review.example/"
        const val SENTRY_DSN: String            = "https://YOUR_SENTRY_KEY@errors.example/6"
        const val THRESHOLD: Int                = 100
        const val VELOCITY_THRESHOLD: Int       = 100
        /**
         * MainActivity's onActivityResult uses these request codes to pick the branch for each
         * result, so they must stay distinct from each other.
         */
        const val FILE_CHOOSER_RESULT_CODE: Int = 7269
        const val FILE_CHOOSER_CAMERA_CODE: Int = 7270
        const val FIREBS_NOTIFICATION_CODE: Int = 7271
        const val FILE_CHOOSER_VIDEO_CODE: Int  = 7272
    }
}
