/*
 * Converts sp and dp values to pixels using the resources' display metrics, with the View and
 * Fragment forms passing through to Resources.
 */
package com.cytero.utils.ui

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment

/**
 * Truncates toward zero, so 10.5 px becomes 10.
 */
fun View.sp(sp: Int): Int = resources.sp(sp).toInt()

fun Resources.sp(sp: Int): Float = dim(sp.toFloat(), TypedValue.COMPLEX_UNIT_SP)

fun View.dpToPx(dp: Float): Float = resources.dpToPx(dp)

fun Resources.dpToPx(dp: Float) = dim(dp, TypedValue.COMPLEX_UNIT_DIP)

fun View.dpToPx(dp: Int): Float = resources.dpToPx(dp)

fun Resources.dpToPx(dp: Int) = dim(dp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)

fun Fragment.dpToPx(dp: Int): Float = resources.dpToPx(dp)

/**
 * For example, 16 dp at density 2.0 gives 32 px.
 */
fun Resources.dim(value: Float, unit: Int): Float {
    return TypedValue.applyDimension(unit, value, displayMetrics)
}
