/* Stand-in for the image viewer library (see StfalconImageViewer.kt). */
package com.stfalcon.imageviewer.listeners

fun interface OnDismissListener {
    fun onDismiss()
}

fun interface OnImageChangeListener {
    fun onImageChange(position: Int)
}
