/*
 * Lets a host Activity launch camera, gallery or video capture and turns the results into
 * BitmapMedia for its view model. configureWithCameraContext must run first. start encodes the
 * chosen Request in the request code, and the host's onActivityResult must hand results to
 * handleImageRequestResult, which routes them to onImage or onVideo. Crop shape, image type and
 * the output uri are kept between launch and result, and decoded images accumulate in
 * selectedMedia.
 */
package nz.co.renvivia.cameramodule.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import nz.co.renvivia.cameramodule.R
import nz.co.renvivia.cameramodule.extensions.createImageFile
import nz.co.renvivia.cameramodule.extensions.createVideoFile
import java.io.BufferedInputStream

private const val REQUEST_CODE = 0x4356

/**
 * CameraView for a host Activity: starts the camera and gallery apps, and hands their results to the view model.
 */
class CameraViewDelegate : CameraView {

    enum class ImageType { PRIMARY }

    enum class CaptureOptions { IMAGE, VIDEO, BOTH }

    // Picker items; each one's request code is REQUEST_CODE plus its ordinal.
    private enum class Request(val title: Int, val action: String) {
        /**
         * Order matters: the ordinal sets both the request code and the dialog order, so
         * reordering changes which result maps to which action.
         */
        TAKE_PHOTO(R.string.take_photo, MediaStore.ACTION_IMAGE_CAPTURE),
        CHOOSE_PHOTO(R.string.choose_photo, Intent.ACTION_PICK),
        RECORD_VIDEO(R.string.record_video, MediaStore.ACTION_VIDEO_CAPTURE)
    }

    /**
     * Set only by configureWithCameraContext; using any other method first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var resources: Resources
    private lateinit var viewModel: CameraViewModel
    private lateinit var authority: String
    private lateinit var captureOptions: CaptureOptions
    /**
     * Recorded when the picker opens and read when the result arrives; displayVideoPicker leaves
     * both unchanged.
     */
    private var imageType = ImageType.PRIMARY
    private var cropShape = CameraViewShape.OVAL
    /**
     * Set by start for camera and video requests only, so a gallery launch keeps the previous
     * value.
     */
    private var outputUri: Uri? = null
    /**
     * Grows by one per decoded image; the view model receives copies made with toList.
     */
    private val selectedMedia = mutableListOf<BitmapMedia>()

    override fun configureWithCameraContext(context: Context, resources: Resources, viewModel: CameraViewModel,
                                            authority: String, captureOptions: CaptureOptions) {
        this.context = context
        this.resources = resources
        this.viewModel = viewModel
        this.authority = authority
        this.captureOptions = captureOptions
    }

    override fun displayImagePicker(imageType: ImageType, cropShape: CameraViewShape, negativeActionClosure: () -> Unit) {
        this.imageType = imageType
        this.cropShape = cropShape
        val requests = Request.values().filter {
            // IMAGE keeps TAKE_PHOTO and CHOOSE_PHOTO, VIDEO keeps only RECORD_VIDEO, BOTH keeps
            // all three.
            if (it == Request.RECORD_VIDEO) captureOptions != CaptureOptions.IMAGE else captureOptions != CaptureOptions.VIDEO
        }
        // which indexes the filtered list, so under VIDEO item 0 starts RECORD_VIDEO.
        AlertDialog.Builder(context)
            .setItems(requests.map { resources.getString(it.title) }.toTypedArray()) { _, which -> start(requests[which]) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> negativeActionClosure() }
            .show()
    }

    override fun displayVideoPicker() = start(Request.RECORD_VIDEO)

    override fun handleImageRequestResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are dropped before any decoding, so the view model hears
        // nothing.
        if (resultCode != Activity.RESULT_OK) return
        // Subtracting the base recovers the ordinal: REQUEST_CODE + 1 gives index 1, CHOOSE_PHOTO;
        // codes outside the three map to null and are ignored.
        when (Request.values().getOrNull(requestCode - REQUEST_CODE)) {
            Request.TAKE_PHOTO -> onImage(outputUri)
            Request.CHOOSE_PHOTO -> onImage(data?.data)
            Request.RECORD_VIDEO -> onVideo(outputUri!!)
            null -> {}
        }
    }

    override fun currentImages() = selectedMedia.map { it.uri!! }

    // The camera app writes into a new file, handed over through the host's file provider.
    private fun start(request: Request) {
        // The context must be an Activity, because the result comes back through its
        // onActivityResult.
        val intent = Intent(request.action)
        if (request == Request.CHOOSE_PHOTO) {
            intent.type = "image/*"
        } else {
            val file = if (request == Request.RECORD_VIDEO) context.createVideoFile() else context.createImageFile()
            // getUriForFile throws IllegalArgumentException if the file lies outside the paths the
            // provider for this authority declares.
            outputUri = FileProvider.getUriForFile(context, authority, file)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        (context as Activity).startActivityForResult(intent, REQUEST_CODE + request.ordinal)
    }

    private fun onImage(uri: Uri?) {
        val contentResolver = context.contentResolver
        val screen = resources.displayMetrics
        // Two separate streams of the same uri go to the helper. A null uri, a failed open or an
        // undecodable image ends at the elvis return, leaving selectedMedia and the view model
        // untouched.
        val bitmap = uri?.let { contentResolver.openInputStream(it) }?.use { inputStream ->
            BufferedInputStream(contentResolver.openInputStream(uri)).use {
                BitmapHelper.decodeSampledBitmapFromInputStream(inputStream, it, screen.widthPixels, screen.heightPixels)
            }
        } ?: return
        // The view model must implement ImageViewModel, or the cast on the next line throws.
        selectedMedia += BitmapMedia(uri, if (cropShape == CameraViewShape.OVAL) bitmap.cropOval() else bitmap)
        (viewModel as CameraViewModel.ImageViewModel).onImageCaptured(selectedMedia.toList(), imageType)
    }

    private fun onVideo(uri: Uri) {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, uri)
        // The frame at time 0 becomes the thumbnail, and the pair also carries every image
        // selected so far.
        val thumbnail = retriever.getFrameAtTime(0)
        retriever.release()
        (viewModel as CameraViewModel.VideoViewModel).onVideoCaptured(Pair(selectedMedia.toList(), BitmapMedia(uri, thumbnail)))
    }

    // Transparent outside the oval.
    private fun Bitmap.cropOval(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        // The new bitmap starts fully transparent; the clamped shader paints source pixels only
        // inside the oval inscribed in the full bounds, so pixel (0, 0) stays 0 while the centre
        // keeps its alpha.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(it).drawOval(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
