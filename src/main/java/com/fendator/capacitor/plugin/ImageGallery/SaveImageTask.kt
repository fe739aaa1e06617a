package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore

/** Saves the bitmap to the device's pictures off the main thread, then reports the outcome. */
internal fun FendatorImageGallery.saveCurrentImageToDeviceTask(bitmap: Bitmap, context: Context) {
    Thread {
        val didSucceed = try {
            @Suppress("DEPRECATION")
            val savedUrl = MediaStore.Images.Media.insertImage(
                context.contentResolver, bitmap, "image_${System.currentTimeMillis()}", null
            )
            savedUrl != null
        } catch (e: Exception) {
            false
        }
        activity.runOnUiThread { showMessageOnDownloadFinish(didSucceed) }
    }.start()
}
