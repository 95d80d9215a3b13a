/*
 * Receives each LogEvent. AndroidLogger writes them to Android's log.
 */
package com.cytero.android.logs

interface Logger {
    fun log(event: LogEvent)
}
