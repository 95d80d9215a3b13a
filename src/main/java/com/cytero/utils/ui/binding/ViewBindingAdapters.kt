/*
 * Data-binding adapters let layout XML round a view's corners, load an image from a URL through
 * Coil's shared image loader (optionally circle-cropped), and switch visibility. Each adapter is a
 * static extension function, so the binding library can call it.
 */
package com.cytero.utils.ui.binding

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

import androidx.databinding.BindingAdapter

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

/**
 * XML binding adapters; image loading is done with Coil.
 */
object ViewBindingAdapters {

    @BindingAdapter("cornerRadius")
    @JvmStatic
    fun View.bindCornerRadius(radius: Float) {
        // A radius of zero or less returns without changing anything, so it leaves any earlier
        // outline provider and clipping in place rather than removing rounded corners.
        if (radius > 0) {
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.measuredWidth, view.measuredHeight, radius)
                }
            }
            // Without clipping to the outline, the rounded shape would affect only the shadow and
            // not the drawn content.
            clipToOutline = true
        }
    }

    @BindingAdapter("url", "isCircleShape", requireAll = false)
    @JvmStatic
    fun ImageView.loadImageByUrl(url: String?, isCircleShape: Boolean = false) {
        // A null URL returns without starting a request, so any image already in the view stays.
        if (url == null) {
            return
        }
        Coil.imageLoader(context)
            .enqueue(
                ImageRequest.Builder(context)
                    .data(url)
                    .target(this)
                    .apply {
                        if (isCircleShape) {
                            transformations(CircleCropTransformation())
                        }
                    }
                    .build()
            )
    }

    @BindingAdapter("isVisible")
    @JvmStatic
    fun View.bindVisible(isVisible: Boolean) {
        visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    @BindingAdapter("isInvisible")
    @JvmStatic
    fun View.bindInvisible(isInvisible: Boolean) {
        visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
    }
}
