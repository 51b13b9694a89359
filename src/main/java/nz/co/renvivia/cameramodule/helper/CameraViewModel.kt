/*
 * Holds the callback interfaces through which captured media reach a view model, and
 * ImageAndVideoViewModel lets one receiver accept both.
 */
package nz.co.renvivia.cameramodule.helper

interface CameraViewModel {

    interface ImageViewModel: CameraViewModel {
        fun onImageCaptured(selectedMedia: List<BitmapMedia>, imageType: CameraViewDelegate.ImageType)
    }

    interface VideoViewModel: CameraViewModel {
        fun onVideoCaptured(selectedMedia: Pair<List<BitmapMedia>, BitmapMedia>)
    }

    interface ImageAndVideoViewModel: CameraViewModel, VideoViewModel, ImageViewModel
}
