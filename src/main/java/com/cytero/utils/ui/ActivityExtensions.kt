/*
 * Finds the content view of the activity's window, or of a DialogFragment's dialog window when
 * that dialog seems to hold focus.
 */
package com.cytero.utils.ui

import android.app.Activity
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.internal.ThemeEnforcement

fun Activity.findContainer(includeDialogs: Boolean): ViewGroup? {
    // Non-Material themes give null before any window is looked at.
    if (!ThemeEnforcement.isMaterialTheme(this)) return null

    var window: Window? = this.window

    if (!hasWindowFocus() && includeDialogs) {
        // Only the last fragment is checked; if it is not a DialogFragment with a dialog window,
        // the activity's own window is kept.
        val dialogWindow = (this as? AppCompatActivity)
            ?.supportFragmentManager
            ?.fragments
            ?.lastOrNull()
            ?.let { it as? DialogFragment }
            ?.dialog
            ?.window

        if (dialogWindow != null) window = dialogWindow
    }
    return window?.decorView?.findViewById(android.R.id.content)
}
