/*
 * Adds read-write properties for each of the four relative compound drawable slots of a TextView,
 * plus a helper that removes underlines from link spans. Each setter reads the other three slots
 * through their getters and passes them back unchanged, so only one slot changes.
 */
package com.cytero.utils.ui

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.widget.TextView

/**
 * Index 0 of compoundDrawablesRelative is the start slot, which follows layout direction: left in
 * LTR and right in RTL.
 */
var TextView.startDrawable: Drawable?
    get() = compoundDrawablesRelative[0]
    set(value) {
        // Bounds of all four drawables are reset to their intrinsic sizes, not only the one being
        // assigned.
        setCompoundDrawablesRelativeWithIntrinsicBounds(value, topDrawable, endDrawable, bottomDrawable)
    }

var TextView.topDrawable: Drawable?
    get() = compoundDrawablesRelative[1]
    set(value) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(startDrawable, value, endDrawable, bottomDrawable)
    }

var TextView.endDrawable: Drawable?
    get() = compoundDrawablesRelative[2]
    set(value) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(startDrawable, topDrawable, value, bottomDrawable)
    }

var TextView.bottomDrawable: Drawable?
    get() = compoundDrawablesRelative[3]
    set(value) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(startDrawable, topDrawable, endDrawable, value)
    }

fun TextView.removeLinksUnderline() {
    // remove underline
    SpannableString(text).run {
        // Each new span covers exactly the start and end of the link it wraps and keeps the same
        // URL, so click handling still opens that link.
        getSpans(0, length, URLSpan::class.java).forEach {
            val url = it.url
            setSpan(
                object : URLSpan(url) {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        // Set after super, because URLSpan's own draw-state update turns the
                        // underline on.
                        ds.isUnderlineText = false
                    }
                },
                getSpanStart(it),
                getSpanEnd(it),
                0,
            )
        }
        // The SpannableString is a copy of the text, so none of the span changes reach the view
        // until it is assigned back here.
        text = this
    }
}
