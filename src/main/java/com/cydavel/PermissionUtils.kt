/*
 * Provides Context extension functions that check runtime permissions and list the missing ones.
 * Storage counts as granted on API 30 and up, and notifications count as granted below API 33, so
 * callers request only what the running version needs. The extensions are members of the object
 * and must be brought into scope, for example with with(PermissionUtils).
 */
package com.cydavel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat

object PermissionUtils {
    val storagePermissions = listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    val locationPermissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    fun Context.hasStoragePermission(): Boolean {
        // From API 30 (R) storage is always reported as granted, without checking the legacy
        // permissions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) true
        else hasPermissions(storagePermissions)
    }

    fun Context.hasCameraPermission(): Boolean {
        return hasPermissions(listOf(Manifest.permission.CAMERA))
    }

    private fun Context.hasPermissions(permissions: List<String>): Boolean {
        // Every entry must be granted; an empty list returns true.
        return permissions.all { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun Context.hasStorageAndCameraPermissions(): Boolean {
        return hasStoragePermission() && hasCameraPermission()
    }

    /**
     * Returns an array ready for a permission request, empty when nothing is missing.
     */
    fun Context.getStorageAndCameraPermissions(): Array<String> {
        val missingPermissions = mutableListOf<String>()

        // Adds both storage permissions even if only one is missing.
        if (!hasStoragePermission()) {
            missingPermissions.addAll(storagePermissions)
        }

        if (!hasCameraPermission()) {
            missingPermissions.add(Manifest.permission.CAMERA)
        }

        return missingPermissions.toTypedArray()
    }

    fun Context.hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true // If SDK version is below TIRAMISU, assume permission is granted.
        }
    }
    /**
     * Requires fine and coarse together; coarse alone returns false.
     */
    fun Context.hasLocationPermissions(): Boolean {
        return (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                )
    }
}
