/*
 * Opens a URL in another app with ACTION_VIEW, optionally pinned to one package. create first
 * checks whether any activity can take the intent. If none can, it rebuilds the intent once with
 * the fallback URL and without the package restriction.
 */
package com.cytero.system.router

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

open class ExternalThirdPartyScreen(
    private val url: String,
    private val fallbackWebUrl: String? = null,
    private val packageName: String? = null,
) : ExternalScreen {
    override fun create(context: Context): Intent {
        return createIntent(context)
    }

    // When nothing can handle the intent, retry once with the fallback web URL and no package.
    private fun createIntent(context: Context, fallback: Boolean = false): Intent {
        // With no fallback URL, the retry reuses the original url and only drops the package
        // restriction.
        val webUrl = if (fallback && fallbackWebUrl != null) fallbackWebUrl else url
        val uri = Uri.parse(webUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (packageName != null && !fallback) {
            intent.setPackage(packageName)
        }
        // The fallback intent is returned unchecked, so the recursion stops after one retry even
        // if nothing can handle it.
        if (!fallback && !intent.isIntentAvailable(context)) {
            return createIntent(context, fallback = true)
        }
        return intent
    }

    private fun Intent.isIntentAvailable(context: Context): Boolean {
        val packageManager: PackageManager = context.packageManager
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what a plain startActivity needs.
        val list = packageManager.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }
}
