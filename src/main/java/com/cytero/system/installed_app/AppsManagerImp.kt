/*
 * Answers app lookups through the context's package manager, reading it fresh on each use. The
 * name and icon lookups wrap their calls in runCatching, so any thrown error, such as an unknown
 * package, becomes null instead of propagating.
 */
package com.cytero.system.installed_app

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

internal class AppsManagerImp(private val context: Context) : AppsManager {
    private val packageManager: PackageManager
        get() = context.packageManager

    override fun isInstalled(appPackage: String): Boolean {
        // Scans the whole installed list and returns true on the first exact package name match,
        // or false when none match.
        packageManager.getInstalledApplications(PackageManager.GET_META_DATA).forEach {
            if (it.packageName == appPackage) return true
        }
        return false
    }

    override fun getAppName(appPackage: String): String? {
        // The label comes from the package's ApplicationInfo, so this fails to null when the
        // package is unknown.
        return runCatching {
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(
                    appPackage,
                    0,
                ),
            ).toString()
        }.getOrNull()
    }

    override fun getAppIcon(appPackage: String): Drawable? {
        return runCatching {
            packageManager.getApplicationIcon(appPackage)
        }.getOrNull()
    }
}
