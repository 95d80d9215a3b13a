/*
 * Starts the app process in a fixed order. It first builds the Koin graph from an inline Logger
 * module and the app, system, billing, FCM and app-update modules. It then starts the AppsFlyer,
 * Amplitude and Adjust SDKs with keys read from string resources. Finally, one application-wide
 * callback feeds Adjust its resume and pause calls. Koin comes first, because activities and view
 * models created later resolve their dependencies from it.
 */
package com.cytero.buddy

import android.app.Activity
import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerLib
import com.cytero.android.logs.AndroidLogger
import com.cytero.android.logs.Logger
import com.cytero.feature.appupdate.appUpdateModule
import com.cytero.features.billing.billingModule
import com.cytero.features.fcm.fcmModule
import com.cytero.system.systemModule
import com.cytero.system.utils.DefaultActivityLifecycleCallbacks
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class BuddyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@BuddyApplication)
            // The Logger binding sits in its own inline module, so any definition in the modules
            // listed after it can get() a Logger.
            modules(
                module { single<Logger> { AndroidLogger() } },
                appModule,
                systemModule,
                billingModule,
                fcmModule,
                appUpdateModule,
            )
        }
        // The analytics services that EventsInterface reports to; Firebase Analytics reads google_app_id itself.
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this)
        // init only configures AppsFlyer with the dev key; start begins its tracking and comes
        // after init.
        AppsFlyerLib.getInstance().start(this)
        Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key))
        // ENVIRONMENT_SANDBOX sends Adjust's data to its test environment rather than production.
        Adjust.initSdk(AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_SANDBOX))
        // Adjust's session tracking needs onResume and onPause from every activity. A single
        // lifecycle callback on the Application supplies them, so no activity has to call Adjust
        // itself.
        registerActivityLifecycleCallbacks(object : DefaultActivityLifecycleCallbacks() {
            override fun onActivityResumed(activity: Activity) = Adjust.onResume()
            override fun onActivityPaused(activity: Activity) = Adjust.onPause()
        })
    }

    /**
     * Called only where the process is emulated (Robolectric ends each test with it), so that the next
     * Application starts its own Koin.
     */
    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }
}
