/*
 * Lets an Animatable be started or stopped through one property that reads back isRunning.
 */
package com.cytero.utils.ui

import android.graphics.drawable.Animatable

var Animatable.play
    get() = isRunning
    set(value) {
        if (value)
            start()
        else
            stop()
    }
