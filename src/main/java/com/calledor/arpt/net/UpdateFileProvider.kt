/*
 * Serves exactly one file, the cached update.apk, as a read-only content URI so the system
 * installer can open it without direct file access. apkFile is the path that openFile serves, so
 * the download has to write to that same file. Any other path throws FileNotFoundException, and
 * query, insert, delete and update do nothing.
 */
package com.calledor.arpt.net

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** 把下载好的安装包以 content://<包名>.fileprovider/update 只读交给系统安装器。 */
class UpdateFileProvider : ContentProvider() {

    override fun onCreate() = true

    /**
     * Every URI reports the APK MIME type.
     */
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the path "/update" is served; the authority is not checked here.
        if (uri.path != "/update") throw FileNotFoundException(uri.toString())
        // Always opens the file read-only, whatever mode is requested.
        return ParcelFileDescriptor.open(apkFile(context!!), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?) = 0

    companion object {
        /** 安装包下载目标（应用缓存目录）。 */
        fun apkFile(ctx: Context) = File(ctx.cacheDir, "update.apk")
    }
}
