/*
 * Koin module created eagerly at start, binding one AppUpdateManager built from the container's
 * Context.
 */
package com.cytero.feature.appupdate

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import org.koin.dsl.module

val appUpdateModule = module(true) {
    single<AppUpdateManager> {
        AppUpdateManagerImpl(
            context = get(),
            appUpdateManager = AppUpdateManagerFactory.create(get())
        )
    }
}
