/*
 * Feeds gallery items to a RecyclerView, one image cell per item, and keeps each cell's height
 * once its image has loaded, so a cell bound again starts at that height instead of wrap_content.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.fendator.capacitor.R

class ImageGalleryAdapter(private val items: Array<GalleryItem>) :
    RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder>() {

    // Heights of the loaded cells by position, so cells keep their size when they are bound again.
    private val imageHeights = SparseIntArray()

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView_id)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ImageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.gallery_item, parent, false)
    )

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val imageView = holder.imageView
        // Positions not yet measured fall back to WRAP_CONTENT; for example, a cell measured at
        // 480 px starts at 480 before its image loads again.
        imageView.layoutParams.height = imageHeights.get(position, ViewGroup.LayoutParams.WRAP_CONTENT)
        imageView.load(items[position].photoUrl) {
            // The height is read in a posted runnable, after the view has laid out with the loaded
            // image.
            listener(onSuccess = { _, _ ->
                imageView.post { imageHeights.put(position, imageView.height) }
            })
        }
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int) = position.toLong()

    fun resetImageHeights() {
        imageHeights.clear()
    }
}
