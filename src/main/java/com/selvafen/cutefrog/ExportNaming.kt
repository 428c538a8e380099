/*
 * Builds the album name and the file names used for gallery saves and shared images.
 */
package com.selvafen.cutefrog

object ExportNaming {
    const val ALBUM_NAME = "NWimg"

    fun galleryFileName(
        typeTitle: String,
        stamp: String,
        extension: String
    ): String = "nwimg_${typeTitle}_$stamp.$extension"

    fun shareFileName(timestamp: Long): String = "nwimg_$timestamp.png"
}
