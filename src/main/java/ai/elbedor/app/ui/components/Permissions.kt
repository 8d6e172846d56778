/*
 * Checks whether this context holds a permission by comparing the ContextCompat result with
 * PERMISSION_GRANTED.
 */
package ai.elbedor.app.ui.components

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun Context.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
