package com.cytero.utils.ui.window

import android.view.WindowInsets
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat

fun WindowInsets.toCompat(): WindowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(this)

val WindowInsetsCompat.systemBars: Insets
    get() = getInsets(WindowInsetsCompat.Type.systemBars())

val WindowInsetsCompat.statusBarHeight: Int
    get() = getInsets(WindowInsetsCompat.Type.statusBars()).top

val WindowInsetsCompat.navigationBarHeight: Int
    get() = getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

/**
 * The keyboard's own height: the ime inset covers the navigation bar too, which is left out here.
 */
val WindowInsetsCompat.keyboardHeight: Int
    get() = (getInsets(WindowInsetsCompat.Type.ime()).bottom - navigationBarHeight).coerceAtLeast(0)

val WindowInsetsCompat.isKeyboardVisible: Boolean
    get() = isVisible(WindowInsetsCompat.Type.ime())
