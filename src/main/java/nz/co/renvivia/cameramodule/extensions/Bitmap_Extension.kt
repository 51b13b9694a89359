/*
 * Compresses the bitmap as JPEG into memory and returns the bytes, with bitmapQuality passed
 * straight to compress.
 */
package nz.co.renvivia.cameramodule.extensions

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

fun Bitmap.convertToByteArray(bitmapQuality: Int): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.JPEG, bitmapQuality, byteArrayOutputStream)
    return byteArrayOutputStream.toByteArray()
}
