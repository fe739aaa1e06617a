/*
 * Runs a job that writes to shared storage at once on Android 10 and later, or when the write
 * permission is already held; otherwise it asks for the permission through a one-off result
 * launcher and runs the job only if the permission is granted.
 */
package com.fendator.capacitor.util.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Runs a job that writes to shared storage, asking for the write permission first where the SDK
 * needs it (before Android 10).
 */
class WritePermissionJobExecutor(private val activity: ComponentActivity) {

    fun perform(onPermissionGranted: () -> Unit) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        ) {
            onPermissionGranted()
            return
        }

        // Declared before registering so the callback can unregister it once the answer arrives;
        // if the permission is denied, the job is not run.
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activity.activityResultRegistry.register(
            "write_permission", ActivityResultContracts.RequestPermission()
        ) { granted ->
            launcher?.unregister()
            if (granted) onPermissionGranted()
        }
        launcher.launch(permission)
    }
}
