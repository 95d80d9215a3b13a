package com.cytero.utils.ui

import android.graphics.Canvas
import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation

/**
 * Translates first so scaling stays centred, e.g. width 200 and x 0.5 give x offset 50.
 */
fun Canvas.withScaleCenter(x: Float, y: Float, block: Canvas.() -> Unit) = withTranslation(
    x = (width - width * x) / 2f,
    y = (height - height * y) / 2f
) {
    withScale(x, y, 0f, 0f, block)
}
