/*
 * Declares lookups of an installed app's presence, display name and icon, each keyed by package
 * name.
 */
package com.cytero.system.installed_app

import android.graphics.drawable.Drawable

interface AppsManager {
    fun isInstalled(appPackage: String): Boolean

    fun getAppName(appPackage: String): String?

    fun getAppIcon(appPackage: String): Drawable?
}
