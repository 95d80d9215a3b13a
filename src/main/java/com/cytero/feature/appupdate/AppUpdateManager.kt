/*
 * Contract for checking whether an app update exists and launching the update flow.
 */
package com.cytero.feature.appupdate

import com.google.android.play.core.ktx.AppUpdateResult
import kotlinx.coroutines.flow.Flow

interface AppUpdateManager {
    suspend fun checkAppUpdateAvailability(): Boolean
    suspend fun startAppUpdateFlow(force: Boolean): Flow<AppUpdateResult>
}
