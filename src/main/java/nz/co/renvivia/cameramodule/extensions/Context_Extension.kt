/*
 * Creates empty, uniquely named JPEG or MP4 files in the app's external Pictures directory for
 * captured media. Both public entry points get a timestamped name prefix and the directory from
 * buildMetadata. They then pass these to File.createTempFile, which inserts a unique number
 * between prefix and suffix and creates the file on disk.
 */
package nz.co.renvivia.cameramodule.extensions

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Names come out as the prefix, date, hour:minute.second and an underscore, followed by
 * createTempFile's digits and the suffix.
 */
const val MEDIA_TIME_STAMP = "yyyy-MM-dd_HH:mm.ss"
const val IMAGE_FILE_PREFIX = "IMG_"
const val IMAGE_FILE_SUFFIX = ".jpg"
const val VIDEO_FILE_PREFIX = "IMG_"
const val VIDEO_FILE_SUFFIX = ".mp4"

fun Context.createImageFile(): File {
    val (imageFileName, storageDirectory) = buildMetadata(IMAGE_FILE_PREFIX)
    return createFileWithMediaFileNameAndStorageDirectory(imageFileName, storageDirectory, IMAGE_FILE_SUFFIX)
}

fun Context.createVideoFile(): File {
    // The video prefix is IMG_ too, so video files differ only by suffix.
    val (videoFileName, storageDirectory) = buildMetadata(VIDEO_FILE_PREFIX)
    return createFileWithMediaFileNameAndStorageDirectory(videoFileName, storageDirectory, VIDEO_FILE_SUFFIX)
}

private fun Context.buildMetadata(prefix: String): Pair<String, File> {
    val mediaFileName = buildMediaFileName(prefix)
    // getExternalFilesDir returns null when shared storage is unavailable, so this throws a
    // NullPointerException then.
    val storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

    return Pair(mediaFileName, storageDirectory)
}

private fun buildMediaFileName(prefix: String): String {
    val timeStamp = buildTimeStamp()
    return "$prefix${timeStamp}_"
}

private fun buildTimeStamp(): String {
    // Locale.ENGLISH keeps the digits in the name ASCII whatever the device locale is.
    val simpleDateFormat = SimpleDateFormat(MEDIA_TIME_STAMP, Locale.ENGLISH)
    return simpleDateFormat.format(Date())
}

private fun createFileWithMediaFileNameAndStorageDirectory(
    mediaFileName: String,
    storageDirectory: File,
    fileSuffix: String
): File {
    try {
        return File.createTempFile(mediaFileName, fileSuffix, storageDirectory)
    } catch (e: IOException) {
        e.printStackTrace()
        // The exception is rethrown after logging, so callers never get a file on failure.
        throw e
    }
}
