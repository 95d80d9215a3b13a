/*
 * Sets up EditText input: multiline text with an action key, a live length counter that turns to
 * the error color past its limit, and selection turned off.
 */
package com.cytero.utils.ui

import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat

fun EditText.multilineIme(actions: Int = EditorInfo.IME_ACTION_NEXT) {
    // Plain text without the multiline flag keeps the action key, while maxLines lets the text
    // wrap.
    setRawInputType(InputType.TYPE_CLASS_TEXT)
    imeOptions = actions
    maxLines = Int.MAX_VALUE
}

fun EditText.counter(
    counterView: TextView,
    maxLength: Int,
    errorColor: Int = ContextCompat.getColor(context, com.google.android.material.R.color.design_error),
) {
    // Captured once before any change, so the counter can return to these colors.
    val defaultColor = counterView.textColors

    // Shows the count for the current text right away; the watcher then refreshes it after each
    // edit.
    updateCounter(counterView, maxLength, defaultColor, errorColor, this.text)

    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            updateCounter(counterView, maxLength, defaultColor, errorColor, s)
        }
    })
}

private fun updateCounter(
    view: TextView,
    maxLength: Int,
    default: ColorStateList,
    errorColor: Int,
    s: CharSequence?
) {
    // Null text counts as 0. For example, 12 characters with a maximum of 10 shows 12/10 in the
    // error color.
    val length = s?.length ?: 0
    view.text = "$length/$maxLength"

    if (length <= maxLength) {
        view.setTextColor(default)
    } else {
        view.setTextColor(errorColor)
    }
}

fun EditText.disableSelectable() {
    setTextIsSelectable(true)
    // Turning selection off also clears focusability and clickability, so the next lines set them
    // back.
    setTextIsSelectable(false)
    isFocusableInTouchMode = true
    isFocusable = true
    isClickable = true
}
