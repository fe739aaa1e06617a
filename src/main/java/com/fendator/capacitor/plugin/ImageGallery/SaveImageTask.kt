/*
 * Writes a bitmap as a JPEG into the shared images collection on a background thread, then reports
 * success or failure on the UI thread.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/** Saves the bitmap to the device's pictures off the main thread, then reports the outcome. */
internal fun FendatorImageGallery.saveCurrentImageToDeviceTask(bitmap: Bitmap, context: Context) {
    Thread {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "image_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // The relative path column is set only from Android 10, placing the file under
            // Pictures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val didSucceed = try {
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // Success needs an inserted row, an open stream and compress returning true; a null
            // stream gives false, and so does any exception.
            uri != null && resolver.openOutputStream(uri)
                ?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } == true
        } catch (e: Exception) {
            false
        }
        activity.runOnUiThread { showMessageOnDownloadFinish(didSucceed) }
    }.start()
}
