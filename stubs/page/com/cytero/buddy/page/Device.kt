// Stand-in for the parts of the device that Robolectric leaves out, used by the page stand-in and the tests: the
// install-time permissions, Firebase's in-process measurement service and the analytics SDKs' records of what they
// took, a Play Store whose install referrer service answers with a given referrer, Play's app update on Play Core's
// own FakeAppUpdateManager, and the permission dialog's answer, delivered as Android delivers it.
package com.cytero.buddy.page

import android.Manifest
import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.Log
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.LogLevel
import com.cytero.feature.appupdate.AppUpdateManager
import com.cytero.feature.appupdate.AppUpdateManagerImpl
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.gms.measurement.AppMeasurementService
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.json.JSONObject
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the Application as a device does: the install-time permissions that the manifest asks for are granted
 * before it starts (Adjust checks INTERNET as it starts), and Firebase's in-process AppMeasurementService is bound
 * where Robolectric would bind a null binder. The caller runs with @LazyApplication(LazyLoad.ON), so that the
 * Application starts here.
 */
fun startApplication(): Application {
    // The analytics SDKs log what they take: Firebase at VERBOSE, and Adjust at DEBUG, locked before its config sets INFO.
    ShadowLog.setLoggable("FA", Log.VERBOSE)
    AdjustFactory.getLogger().run { setLogLevel(LogLevel.DEBUG, false); lockLogLevel() }
    shadowOf(ContextWrapper((RuntimeEnvironment.getActivityThread() as ActivityThread).systemContext))
        .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
    val application = RuntimeEnvironment.getApplication()
    val measurement = Robolectric.buildService(AppMeasurementService::class.java).create().get()
    val bind = Intent("com.google.android.gms.measurement.START").setComponent(ComponentName(application, AppMeasurementService::class.java))
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, measurement.onBind(bind))
    // Google Play services isn't here: binding its advertising ID service fails, as on a device without it.
    shadowOf(application).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
    return application
}

/**
 * Whether [log] is Firebase Analytics' or Adjust's own record of an event, or of the user id, that it took.
 */
fun isAnalyticsRecord(log: ShadowLog.LogItem) =
    log.tag == "FA" && (log.msg.startsWith("Logging event: origin=app") || log.msg.startsWith("Setting user property: user_id")) ||
        log.tag == "Adjust" && log.msg.startsWith("Added package")

/**
 * Amplitude's own record of what it took, from its database: each event with its properties, each identify with the
 * user properties, and the user id.
 */
fun amplitudeRecords(application: Application): List<String> {
    val file = application.getDatabasePath("com.amplitude.api")
    if (!file.exists()) return emptyList()
    return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        fun rows(sql: String, vararg args: String) = db.rawQuery(sql, args).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getString(1) else null }.toList()
        }
        rows("SELECT id, event FROM events").map { (id, event) ->
            JSONObject(event).run { "Amplitude: event $id ${getString("event_type")}, properties ${getJSONObject("event_properties")}" }
        } + rows("SELECT id, event FROM identifys").map { (id, event) ->
            "Amplitude: identify $id, user properties ${JSONObject(event).getJSONObject("user_properties")}"
        } + rows("SELECT key, value FROM store WHERE key = ?", "user_id").map { "Amplitude: user id ${it.second}" }
    }
}

/**
 * Installs a Play Store whose install referrer service answers with [referrer].
 */
fun installPlayStoreReferrer(application: Application, referrer: String) {
    val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    val playStore = shadowOf(application.packageManager)
    @Suppress("DEPRECATION")
    playStore.installPackage(PackageInfo().apply { packageName = component.packageName; versionCode = 90_000_000 })
    playStore.addServiceIfNotPresent(component)
    val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component)
    playStore.addIntentFilterForService(component, IntentFilter(bind.action))
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, component, object : IGetInstallReferrerService.Stub() {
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
