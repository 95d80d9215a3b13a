/*
 * Describes a button press as a UI action message with the button's id.
 */
package com.cytero.android.logs.event

import com.cytero.android.logs.LogEvent

class PressButtonEvent(buttonId: String) : LogEvent.UiAction {
    override val message: String = "pressed button with id = $buttonId"
}
