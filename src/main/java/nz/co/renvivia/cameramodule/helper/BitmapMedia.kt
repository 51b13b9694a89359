/*
 * Carries a media Uri and an optional bitmap through Android Parcels. writeToParcel writes uri and
 * then bitmap, and the Parcel constructor reads them back in that same order, so both must change
 * together.
 */
package nz.co.renvivia.cameramodule.helper

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable holder of a media Uri and its bitmap.
 */
data class BitmapMedia(var uri: Uri? = null, var bitmap: Bitmap? = null): Parcelable {

    constructor(source: Parcel) : this(
            source.readParcelable(Uri::class.java.classLoader),
            source.readParcelable(Bitmap::class.java.classLoader)
    )

    /**
     * Returns 0 because no file descriptors are flagged.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(uri, 0)
        writeParcelable(bitmap, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BitmapMedia> = object : Parcelable.Creator<BitmapMedia> {
            override fun createFromParcel(source: Parcel): BitmapMedia = BitmapMedia(source)
            // The framework fills the null-filled array.
            override fun newArray(size: Int): Array<BitmapMedia?> = arrayOfNulls(size)
        }
    }
}
