/*
 * Handles WebView file-chooser requests by launching the chooser intent built from the page's
 * parameters and handing the picked URIs back to the page. The launch runs in a coroutine on the
 * given scope. onShowFileChooser returns at once, and the callback fires only after the activity
 * result arrives.
 */
package com.cytero.buddy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.result.contract.ActivityResultContract

import com.cytero.system.utils.CoroutineActivityResultLauncher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppWebChromeClient(
    context: Context,
    private val scope: CoroutineScope,
) : WebChromeClient() {

    private val fileChooserLauncher = CoroutineActivityResultLauncher(
        context = context,
        contract = SelectFileActivityResultContract(),
    )

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        scope.launch {
            val uris = fileChooserLauncher.launchAwait(fileChooserParams)
            filePathCallback.onReceiveValue(uris)
        }
        // Returning true tells WebView the request is handled, so filePathCallback is owed a later
        // value.
        return true
    }

    private class SelectFileActivityResultContract : ActivityResultContract<FileChooserParams, Array<Uri>>() {
        override fun createIntent(context: Context, input: FileChooserParams): Intent =
            input.createIntent()

        /**
         * A null parse result becomes an empty array, so the callback receives an array rather
         * than null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Array<Uri> =
            arrayOf(*FileChooserParams.parseResult(resultCode, intent).orEmpty())
    }
}
