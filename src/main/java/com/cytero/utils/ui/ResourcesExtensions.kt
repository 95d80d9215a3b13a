/*
 * Scoped access to styled attributes: both use overloads obtain a TypedArray, run the block on it
 * and recycle it in finally, even when the block throws. The OrNull getters turn a -1 default into
 * null.
 */
package com.cytero.utils.ui

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.annotation.AnyRes
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import androidx.annotation.StyleableRes
import androidx.core.content.res.TypedArrayUtils

@Suppress("RedundantVisibilityModifier")
public inline fun AttributeSet.use(
    context: Context,
    @StyleableRes attrs: IntArray,
    @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0,
    block: TypedArray.() -> Unit
) {
    val typedArray = context.obtainStyledAttributes(this, attrs, defStyleAttr, defStyleRes)
    try {
        typedArray.block()
    } finally {
        typedArray.recycle()
    }
}

@Suppress("RedundantVisibilityModifier")
public inline fun AttributeSet.use(
    resources: Resources,
    @StyleableRes attrs: IntArray,
    theme: Resources.Theme? = null,
    block: TypedArray.() -> Unit
) {
    // With theme null, the default, attributes are read through resources alone, without theme
    // styles.
    val typedArray = TypedArrayUtils.obtainAttributes(resources, theme, this, attrs)
    try {
        typedArray.block()
    } finally {
        typedArray.recycle()
    }
}

@ColorInt
fun TypedArray.getColorOrNull(@StyleableRes index: Int): Int? {
    // -1 marks an unset value, so an attribute set to opaque white, whose ARGB int is -1, also
    // returns null.
    return getColor(index, -1).takeIf { it != -1 }
}

@AnyRes
fun TypedArray.getResourceIdOrNull(@StyleableRes index: Int): Int? {
    // Any id that resolves to -1 is reported as null.
    return getResourceId(index, -1).takeIf { it != -1 }
}
