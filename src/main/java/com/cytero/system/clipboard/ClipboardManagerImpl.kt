/*
 * Puts text on the Android clipboard as a plain-text clip whose label is the same text.
 */
package com.cytero.system.clipboard

import android.content.ClipData

class ClipboardManagerImpl(
    private val clipboardManager: android.content.ClipboardManager,
) : ClipboardManager {
    override fun sendTextToClipboard(text: String) {
        clipboardManager.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}
