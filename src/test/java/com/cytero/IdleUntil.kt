package com.cytero

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main thread, letting other threads post to it, until [done].
 */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
