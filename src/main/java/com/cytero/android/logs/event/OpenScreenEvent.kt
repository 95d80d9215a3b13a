/*
 * Describes opening a screen as a UI action message with its id.
 */
package com.cytero.android.logs.event

import com.cytero.android.logs.LogEvent

class OpenScreenEvent(screenId: String) : LogEvent.UiAction {
    override val message: String = "open screen with id = $screenId"
}
