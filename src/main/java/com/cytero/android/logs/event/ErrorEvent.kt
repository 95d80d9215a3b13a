/*
 * Wraps a Throwable as an error log event; a null message becomes empty.
 */
package com.cytero.android.logs.event

import com.cytero.android.logs.LogEvent

class ErrorEvent(override val error: Throwable) : LogEvent.Error {
    override val message: String = error.message.orEmpty()
}
