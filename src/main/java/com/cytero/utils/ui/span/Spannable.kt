/*
 * Extension helpers that wrap text in a SpannableString with one span over its whole length. Each
 * helper returns a SpannableString, so calls can be chained to stack styles, and plus joins styled
 * pieces.
 */
package com.cytero.utils.ui.span

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.View

/**
 * TextUtils.concat keeps the spans of both parts, and the result is always a new SpannableString.
 */
operator fun CharSequence.plus(s: CharSequence): SpannableString {
    return SpannableString(TextUtils.concat(this, s))
}

private fun CharSequence.apply(o: CharacterStyle): SpannableString {
    // A String is copied into a new SpannableString. An existing SpannableString is reused and
    // changed in place, so chaining adds spans to the same object. Any other CharSequence is
    // copied.
    val spannable = (this as? String)?.let(SpannableString::valueOf)
        ?: this as? SpannableString
        ?: SpannableString(this)

    spannable.setSpan(o, 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannable
}

fun CharSequence.bold() = apply(StyleSpan(Typeface.BOLD))

fun CharSequence.italic() = apply(StyleSpan(Typeface.ITALIC))

fun CharSequence.underline() = apply(UnderlineSpan())

fun CharSequence.strike() = apply(StrikethroughSpan())

fun CharSequence.sup() = apply(SuperscriptSpan())

fun CharSequence.sub() = apply(SubscriptSpan())

/**
 * The size is in pixels.
 */
fun CharSequence.size(size: Int) = apply(AbsoluteSizeSpan(size))

/**
 * The size is relative to the current one, for example 1.5f gives 150%.
 */
fun CharSequence.scale(scale: Float) = apply(RelativeSizeSpan(scale))

fun CharSequence.color(color: Int) = apply(ForegroundColorSpan(color))

fun CharSequence.background(color: Int) = apply(BackgroundColorSpan(color))

fun CharSequence.url(url: String) = apply(URLSpan(url))

fun CharSequence.clickable(isDrawUnderline: Boolean, onClicks: () -> Unit) =
    apply(object : ClickableSpan() {

        override fun onClick(widget: View) {
            onClicks()
        }

        override fun updateDrawState(ds: TextPaint) {
            // With isDrawUnderline true, the default draws link color and underline. With false,
            // only the underline is turned off, and the link color is not applied.
            if (isDrawUnderline) super.updateDrawState(ds) else ds.isUnderlineText = false
        }
    })

fun CharSequence.font(type: Typeface) = apply(CustomTypefaceSpan(type))
