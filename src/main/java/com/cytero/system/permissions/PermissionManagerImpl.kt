/*
 * Checks permissions directly against the context and requests them through a coroutine wrapper
 * around the single-permission activity result contract. The request method returns the wrapper's
 * launchAwait result as the grant outcome.
 */
package com.cytero.system.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import com.cytero.system.utils.CoroutineActivityResultLauncher

internal class PermissionManagerImpl(private val context: Context) : PermissionManager {
    /**
     * Created together with the manager, so one launcher serves every request call.
     */
    private val permissionLauncher =
        CoroutineActivityResultLauncher(context, ActivityResultContracts.RequestPermission())

    override suspend fun check(permission: String): Boolean {
        val checkResult = context.checkSelfPermission(permission)
        // Any result other than granted, including denied, maps to false.
        return checkResult == PackageManager.PERMISSION_GRANTED
    }

    override suspend fun request(permission: String): Boolean {
        return permissionLauncher.launchAwait(permission)
    }
}
