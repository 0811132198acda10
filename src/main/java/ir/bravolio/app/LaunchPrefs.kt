/*
 * Keeps one persistent flag, false until markSuccessfulLoad is first called, recording whether a
 * page load has ever succeeded.
 */
package ir.bravolio.app

import android.content.Context

object LaunchPrefs {
    private const val PREFS = "got_launch"
    private const val KEY_SUCCESS = "has_successful_load"

    fun hasSuccessfulLoad(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SUCCESS, false)

    fun markSuccessfulLoad(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_SUCCESS, true)
            .apply()
    }
}
