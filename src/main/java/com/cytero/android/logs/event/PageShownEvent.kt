/*
 * Describes a shown page as a UI action message with its description.
 */
package com.cytero.android.logs.event

import com.cytero.android.logs.LogEvent

class PageShownEvent(pageDescription: String) : LogEvent.UiAction {
    override val message: String = "page shown: $pageDescription"
}
