/* Stand-in for the image viewer library (see StfalconImageViewer.kt). */
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View

/** A page of the viewer; bind is called with the image it shows. */
open class DefaultViewHolder<T>(val itemView: View) {
    open fun bind(position: Int, image: T) {}
}

/** Makes the holder of a page from the page's ImageView. */
fun interface ViewHolderLoader<T> {
    fun loadViewHolder(view: View): DefaultViewHolder<T>
}
