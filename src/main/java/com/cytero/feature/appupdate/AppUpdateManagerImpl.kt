/*
 * Wraps the Play Core update manager; each call first suspends to fetch current update info, then
 * checks its availability or launches the update from the delegated activity.
 */
package com.cytero.feature.appupdate

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.ktx.AppUpdateResult
import com.google.android.play.core.ktx.requestAppUpdateInfo
import com.google.android.play.core.ktx.requestUpdateFlow
import com.cytero.system.utils.CurrentActivityHolder
import com.cytero.system.utils.currentActivityHolder
import kotlinx.coroutines.flow.Flow

class AppUpdateManagerImpl(
    context: Context,
    private val appUpdateManager: com.google.android.play.core.appupdate.AppUpdateManager
) : AppUpdateManager, CurrentActivityHolder by context.currentActivityHolder() {

    /**
     * True only for UPDATE_AVAILABLE; other availability states, including an update already in
     * progress, yield false.
     */
    override suspend fun checkAppUpdateAvailability(): Boolean =
        appUpdateManager.requestAppUpdateInfo().updateAvailability() ==
            UpdateAvailability.UPDATE_AVAILABLE

    override suspend fun startAppUpdateFlow(force: Boolean): Flow<AppUpdateResult> {
        val info = appUpdateManager.requestAppUpdateInfo()

        // The returned task is not awaited, so progress is observed only through the flow returned
        // below.
        appUpdateManager.startUpdateFlow(
            info,
            activity,
            AppUpdateOptions.defaultOptions(
                when (force) {
                    // Immediate blocks the app until installed; flexible downloads in the
                    // background.
                    true -> AppUpdateType.IMMEDIATE
                    else -> AppUpdateType.FLEXIBLE
                }
            )
        )

        return appUpdateManager.requestUpdateFlow()
    }
}
