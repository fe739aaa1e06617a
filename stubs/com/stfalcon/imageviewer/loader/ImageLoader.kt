/* Stand-in for the image viewer library (see StfalconImageViewer.kt). */
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

/** Loads an image into the viewer's ImageView. */
fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
