/*
 * Counts app launches in a shared-preferences file to decide when to offer a rating dialog, and
 * keeps a push-messaging token in the same file. appLaunched is meant to run on every launch. It
 * records the first-launch time, increments a launch counter and, once both thresholds from Config
 * are met, resets the counter and shows the dialog if SHOW_RATE_DIALOG allows it. Choosing No or
 * Rate sets an opt-out flag that makes every later appLaunched return at once. Choosing Later
 * writes nothing, so counting starts again from the already reset zero.
 */
package com.cydavel

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.net.Uri

import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit

object AlertManager {

    private const val STRING_PREFS = "rate_prefs"
    private const val STRING_LAUNCHED_COUNT_RATE = "launched_count_rate"
    private const val STRING_FIRST_LAUNCH_DATE = "first_launch_date"
    /**
     * Key for the permanent opt-out flag; once true, appLaunched stops counting and never prompts
     * again.
     */
    private const val STRING_DONT_SHOW_AGAIN_RATE = "don't_show_again_rater"
    fun appLaunched(context: Context) {
        val prefs = context.getSharedPreferences(STRING_PREFS, 0)

        val dontShowRateAgain = prefs.getBoolean(STRING_DONT_SHOW_AGAIN_RATE, false)
        if (dontShowRateAgain) {
            return
        }

        val editor = prefs.edit()
        // A stored 0 means no first launch has been recorded yet, so the current time is saved; it
        // is committed together with the counter by the single apply at the end.
        var firstLaunchDate: Long = prefs.getLong(STRING_FIRST_LAUNCH_DATE, 0)
        if (firstLaunchDate == 0L) {
            firstLaunchDate = System.currentTimeMillis()
            editor.putLong(STRING_FIRST_LAUNCH_DATE, firstLaunchDate)
        }

        val launchedCountRate = prefs.getInt(STRING_LAUNCHED_COUNT_RATE, 0) + 1
        // The launch check uses the count including this launch. With both thresholds at 3, the
        // third launch (stored 2 + 1) passes if at least 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms
        // have passed since the first launch; the product is computed in Int before being added to
        // the Long.
        val showRateDialog: Boolean =
            (launchedCountRate >= Config.RATE_LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= firstLaunchDate + Config.RATE_DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)
        if (showRateDialog) {
            // The counter resets whenever the thresholds are met, even when the dialog is
            // disabled. The first-launch date is never reset, so after the first prompt only the
            // launch count gates later ones.
            editor.putInt(STRING_LAUNCHED_COUNT_RATE, 0)
            if (Config.SHOW_RATE_DIALOG) {
                showRateDialog(context)
            }
        } else {
            editor.putInt(STRING_LAUNCHED_COUNT_RATE, launchedCountRate)
        }
        editor.apply()
    }

    /**
     * Overwrites any earlier token. Per SharedPreferences, putting null removes the key.
     */
    fun updateFirebaseToken(context: Context, token :String?){
        val prefs = context.getSharedPreferences(STRING_PREFS, 0)
        prefs.edit {
            putString("FirebaseToken", token)
        }
    }
    /**
     * Returns defValue when no token has been stored.
     */
    fun getFirebaseToken(context: Context, defValue :String?): String? {
        return context.getSharedPreferences(STRING_PREFS, 0).getString("FirebaseToken", defValue)
    }
    /**
     * The editor is created before the dialog is shown and is used later by the No and Rate
     * handlers; Later has no listener and changes nothing.
     */
    private fun showRateDialog(context: Context) {
        val resources: Resources = context.resources
        val editor = context.getSharedPreferences(STRING_PREFS, 0).edit()
        AlertDialog.Builder(
            context,
            android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar
        )
            .setTitle(resources.getString(R.string.rate_title))
            .setMessage(resources.getString(R.string.rate_message))
            .setNegativeButton(resources.getString(R.string.no)) { dialog, which ->
                editor.putBoolean(STRING_DONT_SHOW_AGAIN_RATE, true)
                editor.apply()
            }
            .setNeutralButton(resources.getString(R.string.later), null)
            .setPositiveButton(resources.getString(R.string.rate),
                DialogInterface.OnClickListener { dialog, which ->
                    val uri: Uri = Uri.parse("market://details?id=" + context.packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    goToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    )
                    // Tries the store app's market: URI first. If no activity handles it, it falls
                    // back to the same listing over https.
                    try {
                        context.startActivity(goToMarket)
                    } catch (e: ActivityNotFoundException) {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)
                            )
                        )
                    }
                    // The opt-out is written after the store is opened, so choosing Rate also
                    // suppresses future prompts.
                    editor.putBoolean(STRING_DONT_SHOW_AGAIN_RATE, true)
                    editor.apply()
                })
            .create().show()
    }
}
