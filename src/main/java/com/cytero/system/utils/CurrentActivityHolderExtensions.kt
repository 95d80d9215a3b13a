/*
 * Builds activity-tracking helpers on Application lifecycle callbacks. currentActivityHolder keeps
 * a weak reference to the latest started or resumed Activity, and reads fail until one arrives.
 * activityChanged makes a property delegate that reruns its initializer on each Activity creation
 * and returns the latest result.
 */
package com.cytero.system.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@SuppressLint("StaticFieldLeak")
fun Context.currentActivityHolder(): CurrentActivityHolder {
    return object : CurrentActivityHolder {

        init {
            // Registered once per holder when it is built; the application getter has no backing
            // field, so it is usable here even though it is declared below.
            application.registerActivityLifecycleCallbacks(object :
                DefaultActivityLifecycleCallbacks() {

                override fun onActivityStarted(activity: Activity) {
                    // Kept weakly so the holder does not keep a finished Activity alive.
                    activityRef = WeakReference(activity)
                }


                override fun onActivityResumed(activity: Activity) {
                    activityRef = WeakReference(activity)
                }

            })
        }

        override val application: Application
            get() = applicationContext as Application
        /**
         * Throws if no Activity has started since the holder was made, or if the referenced one
         * was already collected.
         */
        override val activity: Activity
            get() = activityRef?.get() ?: throw IllegalStateException("current activity not found =(")

        private var activityRef: WeakReference<Activity>? = null

    }
}

/**
 * Each onActivityCreated replaces the value with initializer(activity), so for example a recreated
 * Activity after rotation yields a fresh value built from the new instance.
 */
inline fun <reified T> CurrentActivityHolder.activityChanged(
    crossinline initializer: (Activity) -> T
): ReadOnlyProperty<CurrentActivityHolder, T> {
    return object : ReadOnlyProperty<CurrentActivityHolder, T> {

        init {
            application.registerActivityLifecycleCallbacks(object :
                DefaultActivityLifecycleCallbacks() {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    value = initializer(activity)
                }
            })
        }

        private var value: T? = null
        override fun getValue(thisRef: CurrentActivityHolder, property: KProperty<*>): T {
            // Throws until some Activity is created after the delegate exists, and also whenever
            // the initializer returned null.
            return value ?: throw IllegalStateException("")
        }
    }
}
