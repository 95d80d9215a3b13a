package com.cytero.utils.ui.draw

import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/**
 * All calls share this one Paint and each call overwrites its typeface and size, so calls must not
 * overlap across threads.
 */
private val TEXT_PAINT = Paint(Paint.ANTI_ALIAS_FLAG)

/**
 * @param text text to measure
 * @return estimated text length
 */
fun View.measureTextLength(text: String, textSize: Float, typeface: Typeface): Float {
    return TEXT_PAINT.apply {
        this.typeface = typeface
        this.textSize = textSize
    }.measureText(text)
}
