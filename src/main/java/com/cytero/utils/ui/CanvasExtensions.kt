package com.cytero.utils.ui

import android.graphics.Canvas
import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation

/**
 * Translates first so scaling stays centred, e.g. height 100 and x 0.5 give offset 25.
 */
fun Canvas.withScaleCenter(x: Float, y: Float, block: Canvas.() -> Unit) = withTranslation(
    x = (height - height * x) / 2f,
    y = (height - height * y) / 2f
) {
    withScale(x, y, 0f, 0f, block)
}
