package com.fendator.capacitor.plugin.ImageGallery

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/** One image of a gallery call: `{"url": "..."}`. */
class GalleryItem(var url: String) : Parcelable {

    /**
     * Throws a JSONException when the object has no url.
     */
    constructor(json: JSONObject) : this(json.getString("url"))

    /** What is shown and preloaded: the url, with its token once one is appended. */
    val photoUrl: String
        get() = url

    /**
     * Tells urls under the secure media path apart from all other urls.
     */
    fun isSecureMediaUrl(): Boolean = url.contains("/secure-media/")

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(url)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<GalleryItem> {
        /**
         * A null string read back becomes an empty url rather than a failure.
         */
        override fun createFromParcel(parcel: Parcel) = GalleryItem(parcel.readString() ?: "")
        override fun newArray(size: Int) = arrayOfNulls<GalleryItem>(size)
    }
}
