/*
 * Declares a camera helper that is configured with a context, resources, a receiving view model
 * and an authority string. It shows image or video pickers and takes activity results through
 * handleImageRequestResult, and currentImages exposes the collected Uris.
 */
package nz.co.renvivia.cameramodule.helper

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri

interface CameraView {
    fun configureWithCameraContext(context: Context, resources: Resources, viewModel: CameraViewModel, authority: String,
                                   captureOptions: CameraViewDelegate.CaptureOptions = CameraViewDelegate.CaptureOptions.BOTH)
    /**
     * The defaults pick a PRIMARY image with an OVAL crop, and cancelling runs nothing.
     */
    fun displayImagePicker(imageType: CameraViewDelegate.ImageType = CameraViewDelegate.ImageType.PRIMARY, cropShape: CameraViewShape = CameraViewShape.OVAL,
                                        negativeActionClosure: () -> Unit = {})
        fun displayVideoPicker()
    fun handleImageRequestResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun currentImages(): List<Uri>
}
