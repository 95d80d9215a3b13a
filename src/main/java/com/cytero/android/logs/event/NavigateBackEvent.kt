/*
 * Describes a back-navigation UI action, naming the target screen only when an id is given.
 */
package com.cytero.android.logs.event

import com.cytero.android.logs.LogEvent

class NavigateBackEvent(screenId: String? = null) : LogEvent.UiAction {
    override val message: String =
        if (screenId != null) "navigate back to screen with id = $screenId" else "navigate back"
}
