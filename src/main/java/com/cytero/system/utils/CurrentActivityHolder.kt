/*
 * Gives access to the Application and to whichever Activity is currently tracked.
 */
package com.cytero.system.utils

import android.app.Activity
import android.app.Application

interface CurrentActivityHolder {

    val application: Application

    val activity: Activity
}
