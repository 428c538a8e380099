/*
 * Serves PNG or JPEG images from the share folder in the app cache to other apps, read-only.
 * openFile and query both go through resolveFile, which maps the last path segment of the URI to a
 * file and rejects anything not found there. Insert, update and delete change nothing.
 */
package com.selvafen.cutefrog

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class ShareImageProvider : ContentProvider() {
    /**
     * The type comes from the text after the last dot; any other or missing extension is reported
     * as PNG.
     */
    override fun getType(uri: Uri): String? = when (uri.lastPathSegment?.substringAfterLast('.')) {
        "jpg", "jpeg" -> "image/jpeg"
        else -> "image/png"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("只允许读取分享图片")
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val file = resolveFile(uri)
        // Without a projection the single row gives display name and size; unknown requested
        // columns get null.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns)
        val row = columns.map { column ->
            when (column) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }.toTypedArray()
        cursor.addRow(row)
        return cursor
    }

    private fun resolveFile(uri: Uri): File {
        val fileName = uri.lastPathSegment ?: throw FileNotFoundException("缺少文件名")
        // Dots pass this check, so a name like '..' is caught only by the directory test below.
        if (!Regex("[A-Za-z0-9_.-]+").matches(fileName)) throw FileNotFoundException("文件名无效")
        val directory = File(context?.cacheDir ?: throw FileNotFoundException("缓存目录不可用"), "share")
            .canonicalFile
        val file = File(directory, fileName).canonicalFile
        // The resolved file must stay inside the share cache directory.
        if (!file.path.startsWith(directory.path + File.separator) || !file.exists() || !file.isFile) {
            throw FileNotFoundException("分享图片不存在")
        }
        return file
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun onCreate(): Boolean = true

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
