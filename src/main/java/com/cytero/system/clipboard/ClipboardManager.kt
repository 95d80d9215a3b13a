/*
 * Contract for placing a piece of text on the system clipboard.
 */
package com.cytero.system.clipboard

interface ClipboardManager {
    fun sendTextToClipboard(text: String)
}
