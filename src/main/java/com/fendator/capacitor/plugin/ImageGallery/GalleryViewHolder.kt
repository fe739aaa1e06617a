package com.fendator.capacitor.plugin.ImageGallery

import android.view.View
import android.widget.ImageView
import coil.load
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

/** A page of the full-screen viewer; it loads the item's photo itself. */
class GalleryViewHolder(itemView: View) : DefaultViewHolder<GalleryItem>(itemView) {

    /**
     * The item view must be an ImageView; any other view throws a ClassCastException.
     */
    override fun bind(position: Int, image: GalleryItem) {
        (itemView as ImageView).load(image.photoUrl)
    }

    companion object {
        fun buildViewHolder(view: View): DefaultViewHolder<GalleryItem> = GalleryViewHolder(view)
    }
}
