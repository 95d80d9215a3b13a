/*
 * Resolves theme attributes into styles, resource ids, raw data and colors, and looks up drawables
 * and the display refresh rate. Each attribute helper goes through resolveThemeAttr, which follows
 * references to their final value.
 */
package com.cytero.utils.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Display
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat

fun Context.styledByAttr(@AttrRes attrRes: Int): Context {
    return styled(resolveThemeAttr(attrRes).resourceId)
}

fun Context.styled(@StyleRes themeRes: Int): Context =
    ContextThemeWrapper(this, themeRes)

fun Context.resolveThemeAttr(@AttrRes attrRes: Int): TypedValue {
    val value = TypedValue()
    theme.resolveAttribute(attrRes, value, /* resolveRefs= */ true)
    return value
}

/**
 * A resourceId of 0 means the attribute did not resolve to a resource, so null is returned.
 */
fun Context.resolveResAttr(@AttrRes attrRes: Int): Int? =
    resolveThemeAttr(attrRes).resourceId.takeIf { it != 0 }

/**
 * Data of 0 also gives null, so an attribute set to 0 reads the same as a missing one.
 */
fun Context.resolveIntAttr(@AttrRes attrRes: Int): Int? =
    resolveThemeAttr(attrRes).data.takeIf { it != 0 }

@ColorInt
fun Context.resolveColorAttr(@AttrRes colorAttr: Int): Int {
    val value = resolveThemeAttr(colorAttr)
    // A resource reference is read through ContextCompat; otherwise data holds the literal color.
    if (value.resourceId != 0) {
        return ContextCompat.getColor(this, value.resourceId)
    }
    return value.data
}

fun Context.drawable(@DrawableRes drawableRes: Int): Drawable {
    return checkNotNull(ContextCompat.getDrawable(this, drawableRes)) { "can't get drawable" }
}

fun Context.findDisplay(): Display? {
    // The context's display, or the window manager's default one where the context has none or the API predates it.
    return ContextCompat.getDisplayOrDefault(this)
}

val Context.refreshRate: Float
    get() {
        val display = findDisplay()
        // Both values below 60 and a missing display give 60; for example, 50 Hz reads as 60.
        return display?.refreshRate?.coerceAtLeast(60f) ?: 60f
    }
