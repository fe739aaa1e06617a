package com.fendator.capacitor.plugin.ImageGallery.download

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import coil.Coil
import coil.request.ImageRequest

class ImageDownloader(private val context: Context) {

    /** Downloads the image at url; onFinish gets its bitmap, or null when it failed. */
    fun download(url: String, onFinish: (Bitmap?) -> Unit) {
        val request = ImageRequest.Builder(context)
            .data(url)
            .allowHardware(false)
            .target(
                onSuccess = { onFinish((it as? BitmapDrawable)?.bitmap) },
                onError = { onFinish(null) }
            )
            .build()
        Coil.imageLoader(context).enqueue(request)
    }
}
