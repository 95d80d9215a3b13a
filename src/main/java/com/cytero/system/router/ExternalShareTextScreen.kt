/*
 * Builds an intent that shares text. It sends ACTION_SEND straight to the named package when one
 * is given, and otherwise opens a system chooser.
 */
package com.cytero.system.router

import android.content.Context
import android.content.Intent
import androidx.core.app.ShareCompat

class ExternalShareTextScreen(
    private val text: String,
    private val packageName: String? = null,
) : ExternalScreen {
    override fun create(context: Context): Intent {
        return if (packageName != null) {
            Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                setPackage(packageName)
                putExtra(Intent.EXTRA_TEXT, text)
            }
        } else {
            ShareCompat.IntentBuilder(context)
                .setText(text)
                .setType("text/*")
                .createChooserIntent()
        }
    }
}
