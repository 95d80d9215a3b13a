package com.cytero.android.logs

import android.util.Log

/**
 * Writes each event to Android's log: errors with their cause, everything else as info.
 */
class AndroidLogger(private val tag: String = "Logger") : Logger {
    override fun log(event: LogEvent) {
        when (event) {
            is LogEvent.Error -> Log.e(tag, event.message, event.error)
            else -> Log.i(tag, event.message)
        }
    }
}
