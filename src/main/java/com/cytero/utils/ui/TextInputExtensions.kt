/*
 * Forwards counter and IME setup from a TextInputLayout to its EditText; both throw
 * NullPointerException when the layout has no EditText.
 */
package com.cytero.utils.ui

import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

fun TextInputLayout.counter(counterView: TextView, maxLength: Int) {
    editText!!.counter(counterView, maxLength)
}

fun TextInputLayout.multilineIme(actions: Int = EditorInfo.IME_ACTION_NEXT) {
    editText!!.multilineIme(actions)
}
