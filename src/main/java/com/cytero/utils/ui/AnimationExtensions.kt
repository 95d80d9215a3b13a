/*
 * Fades a view out, cancelling any running animation first, and sets it GONE once the fade ends.
 */
package com.cytero.utils.ui

import android.view.View

fun View.animateGone() {
    animate().cancel()
    animate().alpha(0f).withEndAction { visibility = View.GONE }.start()
}
