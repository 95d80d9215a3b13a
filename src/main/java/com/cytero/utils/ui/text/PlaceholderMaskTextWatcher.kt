package com.cytero.utils.ui.text

import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.widget.EditText
import kotlin.text.contentEquals
import kotlin.text.getOrNull

/**
 * Keeps the field at exactly length slots: entered digits first, then one copy of mask in each
 * slot left over. It registers itself and fills the field on construction.
 */
class PlaceholderMaskTextWatcher(
    private val editText: EditText,
    private val mask: Spannable,
    private val length: Int
) : TextWatcher {

    /**
     * Set while fillPlaceholder runs, because setText fires onTextChanged again and this guard
     * stops the nested rebuild.
     */
    private var ignore = false

    init {
        editText.addTextChangedListener(this)
        fillPlaceholder("")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        fillPlaceholder(s)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun afterTextChanged(s: Editable?) { }

    // Rebuilds the text from the entered digits, padding the remaining positions with the styled mask.
    private fun fillPlaceholder(s: CharSequence) {
        if (ignore) return
        ignore = true
        val oldText = editText.text

        val digits = s.filter { Character.isDigit(it) }

        val result = SpannableStringBuilder("")

        for (i in 0 until length) {
            val c = digits.getOrNull(i)
            if (c != null) {
                result.append(c)
            } else {
                val maskSpannable = SpannableString.valueOf(mask.toString())
                // mask must carry at least one span, since first() throws on an empty array. Each slot gets its own
                // copy of the span: one span object set again would move from slot to slot.
                val colorSpans = mask.getSpans(0, mask.length, CharacterStyle::class.java)
                maskSpannable.setSpan(CharacterStyle.wrap(colorSpans.first()), 0, mask.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                result.append(maskSpannable)
            }
        }

        if (!result.contentEquals(oldText) && oldText != null) {
            editText.setText(result)
            // Cursor goes after the last digit. Digits past length are dropped, so it stops at
            // length.
            editText.setSelection(digits.length.coerceAtMost(length))
        }
        ignore = false
    }
}
