/*
 * A span that swaps in a given Typeface for both drawing and measuring, and fakes bold or italic
 * when the paint's current style asks for a style the new typeface lacks.
 */
package com.cytero.utils.ui.span

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(private val _typeface: Typeface) : TypefaceSpan("") {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, _typeface)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, _typeface)
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
        val typeface = paint.typeface
        val oldStyle = typeface?.style ?: 0
        // These are the old style bits missing from tf. For example, old BOLD_ITALIC (3) with a
        // BOLD (1) tf gives 2, so only italic is faked.
        val fake = oldStyle and tf.style.inv()

        if ((fake and Typeface.BOLD) != 0) {
            paint.isFakeBoldText = true
        }

        if ((fake and Typeface.ITALIC) != 0) {
            // This negative skew gives slanted synthetic italic.
            paint.textSkewX = -0.25f
        }
        paint.typeface = tf
    }
}
