/*
 * Describes a destination outside the app as an Intent built from a given context.
 */
package com.cytero.system.router

import android.content.Context
import android.content.Intent

interface ExternalScreen {
    fun create(context: Context): Intent
}
