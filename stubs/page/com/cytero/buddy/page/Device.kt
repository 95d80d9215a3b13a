// Stand-in for the parts of the device that Robolectric leaves out, used by the page stand-in and the tests: a Play
// Store whose install referrer service answers with a given referrer, Play's app update on Play Core's own
// FakeAppUpdateManager, and the permission dialog's answer, delivered as Android delivers it.
package com.cytero.buddy.page

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import com.cytero.feature.appupdate.AppUpdateManager
import com.cytero.feature.appupdate.AppUpdateManagerImpl
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf

/**
 * Installs a Play Store whose install referrer service answers with [referrer].
 */
fun installPlayStoreReferrer(application: Application, referrer: String) {
    val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    val playStore = shadowOf(application.packageManager)
    @Suppress("DEPRECATION")
    playStore.installPackage(PackageInfo().apply { packageName = component.packageName; versionCode = 90_000_000 })
    playStore.addServiceIfNotPresent(component)
    playStore.addIntentFilterForService(component, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
    shadowOf(application).setComponentNameAndServiceForBindService(component, object : IGetInstallReferrerService.Stub() {
        override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
    })
}

/**
 * Binds the app's [AppUpdateManager] to the project's own [AppUpdateManagerImpl] around Play Core's fake, in place of
 * the manager that AppUpdateManagerFactory makes. Activities started after this use it.
 */
fun installFakeAppUpdate(application: Application): FakeAppUpdateManager {
    val fake = FakeAppUpdateManager(application)
    loadKoinModules(module { single<AppUpdateManager> { AppUpdateManagerImpl(application, fake) } })
    return fake
}

/**
 * Answers the permission dialog that [activity] opened last through the activity's result dispatch, as Android
 * delivers it, so that the activity may ask again.
 */
fun answerPermissionDialog(activity: Activity, grant: Boolean) {
    val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
    if (grant) shadowOf(activity.application).grantPermissions(*permissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(activity).receiveResult(
        activity.packageManager.buildRequestPermissionsIntent(permissions),
        Activity.RESULT_OK,
        Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
    )
}
