/*
 * Builds an intent that shares a file as video. It targets one app directly when a package name is
 * given, and otherwise wraps the share in a system chooser. Both branches get the file's Uri from
 * getUriForFile.
 */
package com.cytero.system.router

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import java.io.File

class ExternalShareFileScreen(
    private val file: File,
    private val packageName: String? = null,
) : ExternalScreen {
    override fun create(context: Context): Intent = if (packageName != null) {
        Intent().apply {
            action = Intent.ACTION_SEND
            type = "video/*"
            setPackage(packageName)
            // The receiving app needs this flag to read the content Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_STREAM, getUriForFile(context, file))
        }
    } else {
        ShareCompat.IntentBuilder(context)
            .setStream(getUriForFile(context, file))
            .setType("video/*")
            .createChooserIntent()
    }

    private fun getUriForFile(context: Context, videoFile: File): Uri {
        // From Android N, file Uris cannot be handed to other apps, so a FileProvider content Uri
        // is used. Its authority is the app's own package name, and the file must lie under a path
        // that provider is configured for, or the call throws.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, context.packageName, videoFile)
        } else {
            Uri.fromFile(videoFile)
        }
    }
}
