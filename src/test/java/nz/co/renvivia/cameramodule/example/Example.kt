/*
 * Supplies a host activity that forwards results to its CameraViewDelegate and records the
 * callbacks it receives. Helpers stand in for the user and the camera app, and a test prints what
 * one photo and one video deliver.
 */
package nz.co.renvivia.cameramodule.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import nz.co.renvivia.cameramodule.extensions.convertToByteArray
import nz.co.renvivia.cameramodule.helper.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

const val AUTHORITY = "nz.co.renvivia.cameramodule.example.files"

// The host app.
class ExampleActivity : Activity(), CameraViewModel.ImageAndVideoViewModel {
    val cameraView = CameraViewDelegate()
    /**
     * Replaced on each callback with the full list selected so far.
     */
    var images = listOf<BitmapMedia>()
    var video: Pair<List<BitmapMedia>, BitmapMedia>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Configures the delegate before any picker can open; the activity also serves as the view
        // model.
        cameraView.configureWithCameraContext(this, resources, this, AUTHORITY)
    }

    /**
     * Without this forwarding no camera or gallery result reaches the delegate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        cameraView.handleImageRequestResult(requestCode, resultCode, data)

    override fun onImageCaptured(selectedMedia: List<BitmapMedia>, imageType: CameraViewDelegate.ImageType) {
        images = selectedMedia
    }

    override fun onVideoCaptured(selectedMedia: Pair<List<BitmapMedia>, BitmapMedia>) {
        video = selectedMedia
    }
}

/**
 * The bitmap starts with every pixel transparent, and the tests expect its decoded copies to read
 * Color.BLACK at the corner.
 */
fun jpeg(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).convertToByteArray(90)

/**
 * The index refers to the items the latest dialog shows, after the capture-options filter.
 */
fun clickPickerItem(item: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)

/**
 * Plays the camera app: writes bytes into the uri it was given, and a frame for the device's decoder to find.
 */
fun ExampleActivity.answer(bytes: ByteArray, resultCode: Int = Activity.RESULT_OK): Uri {
    val started = shadowOf(this).nextStartedActivityForResult
    // Only camera and video requests carry EXTRA_OUTPUT, so this helper suits those and not
    // gallery picks.
    val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    // Registers a 32x24 frame at time 0, which onVideo reads as the thumbnail.
    ShadowMediaMetadataRetriever.addFrame(this, uri, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))
    // Delivers the result under the started intent's request code, so it reaches onActivityResult.
    shadowOf(this).receiveResult(started.intent, resultCode, null)
    return uri
}

fun ExampleActivity.takePhoto(bytes: ByteArray, resultCode: Int = Activity.RESULT_OK): Uri {
    cameraView.displayImagePicker()
    // Item 0 is Take photo whenever the options allow photos.
    clickPickerItem(0)
    return answer(bytes, resultCode)
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun takePhotoThenRecordVideo() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        activity.takePhoto(jpeg(4000, 3000))
        val photo = activity.images.single()
        val bitmap = photo.bitmap!!
        println("onImageCaptured: ${photo.uri} ${bitmap.width}x${bitmap.height}, corner transparent: ${bitmap.getPixel(0, 0) == 0}")
        println("currentImages: ${activity.cameraView.currentImages()}")

        activity.cameraView.displayVideoPicker()
        activity.answer(byteArrayOf(0))
        val (selected, video) = activity.video!!
        println("onVideoCaptured: ${video.uri}, thumbnail ${video.bitmap?.width}x${video.bitmap?.height}, ${selected.size} selected before")
    }
}
