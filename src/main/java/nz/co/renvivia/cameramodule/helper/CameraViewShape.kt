/*
 * Sets the crop shape for picked images, with OVAL as displayImagePicker's default.
 */
package nz.co.renvivia.cameramodule.helper

enum class CameraViewShape {
    OVAL,
    RECTANGLE
}
