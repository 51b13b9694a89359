/*
 * Robolectric tests that drive ExampleActivity and its CameraViewDelegate through the real picker
 * dialog and shadowed activity results. Each test gets a freshly built activity from the property
 * initializers. The tests then read outcomes from the fields that its view model callbacks fill.
 */
package nz.co.renvivia.cameramodule

import android.app.*
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.*
import nz.co.renvivia.cameramodule.example.*
import nz.co.renvivia.cameramodule.extensions.*
import nz.co.renvivia.cameramodule.helper.*
import nz.co.renvivia.cameramodule.helper.CameraViewDelegate.CaptureOptions.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.BufferedInputStream

@RunWith(RobolectricTestRunner::class)
class CameraModuleTest {
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val cameraView = activity.cameraView

    init { // FileProvider caches folders that Robolectric makes anew for each test.
        // Kotlin runs initializers in declaration order, so this runs after the activity is built.
        // That is still before any test reaches FileProvider.getUriForFile.
        val cache = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache")
        (cache.apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Width, height, corner pixel and centre alpha: an oval crop gives corner 0, an uncropped
     * decoded image of a new bitmap gives Color.BLACK there.
     */
    private fun Bitmap.facts() = listOf(width, height, getPixel(0, 0), Color.alpha(getPixel(width / 2, height / 2)))

    @Test
    fun createsMediaFilesInPictures() {
        for ((file, suffix) in listOf(activity.createImageFile() to "jpg", activity.createVideoFile() to "mp4")) {
            // Both helpers put files in the Pictures folder and share the IMG_ prefix; only the
            // suffix differs.
            assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.parentFile)
            assertTrue(file.name.matches(Regex("IMG_\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d\\.\\d\\d_\\d+\\.$suffix")))
        }
    }

    @Test
    fun encodesJpegAndDecodesSampled() {
        fun decode(bytes: ByteArray) =
            BitmapHelper.decodeSampledBitmapFromInputStream(bytes.inputStream(), BufferedInputStream(bytes.inputStream()), 1000, 750)
        // 40x30 is under the 1000x750 target and keeps its size, 4000x3000 arrives at exactly the
        // target, and random bytes decode to null.
        assertEquals(listOf(40, 30, Color.BLACK, 255), decode(jpeg(40, 30))!!.facts())
        assertEquals(listOf(1000, 750), decode(jpeg(4000, 3000))!!.facts().take(2))
        assertNull(decode(byteArrayOf(1, 2, 3)))

        val icon = android.R.drawable.ic_menu_camera
        val width = BitmapFactory.decodeResource(activity.resources, icon).width
        assertEquals(width / 4, BitmapHelper.decodeSampledBitmapFromResource(activity.resources, icon, width / 4, 1).width)
    }

    @Test
    fun parcelsBitmapMedia() {
        val parcel = Parcel.obtain()
        BitmapMedia(Uri.parse("a:b"), Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)).writeToParcel(parcel, 0)
        // Rewinding is needed so reading starts where writing began.
        parcel.setDataPosition(0)
        val media = BitmapMedia.CREATOR.createFromParcel(parcel)
        assertEquals(listOf("a:b", 3), listOf(media.uri.toString(), media.bitmap!!.width))
    }

    @Test
    fun photoAndVideoArriveWithTheMediaSelected() {
        val photo = activity.takePhoto(jpeg(4000, 3000))
        // The 4000x3000 photo comes back sampled to 1000x750 with a transparent corner, showing it
        // was oval-cropped.
        assertEquals(listOf(1000, 750, 0, 255), activity.images.single().bitmap!!.facts())
        assertEquals(listOf(photo), cameraView.currentImages())

        cameraView.displayVideoPicker()
        // The video result carries the images selected earlier, and its thumbnail is the 32-wide
        // frame that answer registers.
        val video = activity.answer(byteArrayOf(0))
        val (selected, media) = activity.video!!
        assertEquals(listOf(activity.images, video, 32), listOf(selected, media.uri, media.bitmap!!.width))
    }

    @Test
    fun galleryPickArrivesAndItemsFollowOptions() {
        cameraView.displayImagePicker(cropShape = CameraViewShape.RECTANGLE)
        // Item 1 is Choose from gallery here, and the rectangle crop leaves the corner black.
        clickPickerItem(1)
        val picked = Intent().setData(Uri.fromFile(activity.createImageFile().apply { writeBytes(jpeg(8, 6)) }))
        // The gallery answer hands a file uri back as the result data, as a picker app would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        assertEquals(listOf(8, 6, Color.BLACK, 255), activity.images.single().bitmap!!.facts())

        for ((options, items) in mapOf(IMAGE to "[Take photo, Choose from gallery]", VIDEO to "[Record video]")) {
            // Reconfiguring changes only which items the next dialog lists.
            cameraView.configureWithCameraContext(activity, activity.resources, activity, AUTHORITY, options)
            cameraView.displayImagePicker()
            assertEquals(items, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.contentToString())
        }
    }

    @Test
    fun cancelRunsClosureAndFailedResultsDeliverNothing() {
        var cancelled = false
        cameraView.displayImagePicker { cancelled = true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The button click is handled through the main looper, so it must be idled before the flag
        // is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(cancelled)

        activity.takePhoto(jpeg(8, 6), Activity.RESULT_CANCELED)
        // Neither a cancelled result nor undecodable bytes adds anything, so images stays empty.
        activity.takePhoto(byteArrayOf(1))
        assertEquals(listOf<BitmapMedia>(), activity.images)
    }
}
