/*
 * Holds compile-time constants for the splash delay, rating-prompt thresholds and toggle, and the
 * app's host and home URL.
 */
package com.cydavel

object Config {
    const val SPLASH_TIMEOUT = 1500
    const val RATE_DAYS_UNTIL_PROMPT = 3
    const val RATE_LAUNCHES_UNTIL_PROMPT = 3
    const val SHOW_RATE_DIALOG = false
    const val HOST = "maintenance.example"
    const val HOME_URL = "https://app.maintenance.example"
}
