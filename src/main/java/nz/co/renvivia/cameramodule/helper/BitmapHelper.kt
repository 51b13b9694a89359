package nz.co.renvivia.cameramodule.helper

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Log
import java.io.BufferedInputStream
import java.io.InputStream

class BitmapHelper {
    companion object {
        private val TAG = BitmapHelper::class.java.name

        /**
         * Two-pass decode: read bounds only, then decode downsampled so the full bitmap is never
         * allocated.
         */
        fun decodeSampledBitmapFromResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap {

            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeResource(res, resId, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeResource(res, resId, options)
        }

        /**
         * The bounds pass consumes bufferedInputStream, so inputStream must be a separate stream
         * positioned at the image start.
         */
        fun decodeSampledBitmapFromInputStream (inputStream: InputStream, bufferedInputStream: BufferedInputStream,
                                                reqWidth: Int, reqHeight: Int): Bitmap? {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            val rect = Rect(-1, -1, -1, -1)
            BitmapFactory.decodeStream(bufferedInputStream, rect, options)

            // Calculate inSampleSize
            val inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            Log.e(TAG, "insamplesize is $inSampleSize")
            options.inSampleSize = inSampleSize

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            // Returns null when the stream cannot be decoded.
            return BitmapFactory.decodeStream(inputStream, rect, options)
        }

        /**
         * Returns a power of two, at least 1. Example: 4000x3000 with 1000x750 requested gives
         * halves 2000x1500; 1 and 2 pass, 4 fails, so the result is 4 (1000x750).
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height: Int = options.outHeight
            val width: Int = options.outWidth
            var inSampleSize = 1

            // Image already within the requested size keeps 1; a failed bounds decode leaves
            // dimensions non-positive, also giving 1.
            if (height > reqHeight || width > reqWidth) {

                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }
    }
}
