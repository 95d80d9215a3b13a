package com.cytero.buddy

import android.app.Application
import com.cytero.android.logs.AndroidLogger
import com.cytero.android.logs.Logger
import com.cytero.feature.appupdate.appUpdateModule
import com.cytero.features.billing.billingModule
import com.cytero.features.fcm.fcmModule
import com.cytero.system.systemModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class BuddyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@BuddyApplication)
            modules(
                module { single<Logger> { AndroidLogger() } },
                appModule,
                systemModule,
                billingModule,
                fcmModule,
                appUpdateModule,
            )
        }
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
