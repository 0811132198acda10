/*
 * Wraps permission checks and an explanatory dialog shown before a permission request; explainThen
 * skips the dialog when hasAll reports every permission granted and otherwise leaves the actual
 * request to the caller's onContinue.
 */
package ir.bravolio.app

import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionRationale {
    /**
     * An empty array counts as fully granted, so explainThen continues without a dialog.
     */
    fun hasAll(activity: Activity, permissions: Array<String>): Boolean =
        permissions.isEmpty() || permissions.all { permission ->
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        }

    fun shouldShowAnyRationale(activity: Activity, permissions: Array<String>): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    fun explainThen(
        activity: Activity,
        title: String,
        message: String,
        permissions: Array<String>,
        onContinue: () -> Unit,
        onCancel: () -> Unit = {},
    ) {
        if (hasAll(activity, permissions)) {
            onContinue()
            return
        }
        // Dismissing with back or an outside tap also runs onCancel, because the dialog is
        // cancelable.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.permission_continue) { _, _ -> onContinue() }
            .setNegativeButton(R.string.permission_not_now) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }
}
