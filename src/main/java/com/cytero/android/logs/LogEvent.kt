package com.cytero.android.logs

/**
 * A message for [Logger]: a user's action on the UI, or an error with its cause.
 */
interface LogEvent {
    val message: String

    interface UiAction : LogEvent

    interface Error : LogEvent {
        val error: Throwable
    }
}
