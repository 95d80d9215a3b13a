/*
 * Adapts an app AppScreen to Modo's Android screen type, carrying a sharedArg Bundle that is
 * handed to the screen when its fragment is created. Both values are written to and read from a
 * Parcel, so the wrapper can be saved with navigation state.
 */
package com.cytero.system.router.modo

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.cytero.system.router.AppScreen

internal class ModoAppScreenWrapper(
    internal val appScreen: AppScreen,
    internal var sharedArg: Bundle? = Bundle(),
) : com.github.terrakok.modo.android.AppScreen(appScreen.id) {

    /**
     * sharedArg may be null, including after a restore where a null Bundle was written.
     */
    override fun create(): Fragment = appScreen.create(sharedArg)

    override fun describeContents(): Int = 0

    override fun writeToParcel(
        out: Parcel,
        flags: Int
    ) {
        // The order must match createFromParcel: the screen first, then the bundle.
        out.apply {
            writeParcelable(appScreen, flags)
            writeBundle(sharedArg)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ModoAppScreenWrapper> = Creator()
    }

    class Creator : Parcelable.Creator<ModoAppScreenWrapper> {

        override fun createFromParcel(source: Parcel): ModoAppScreenWrapper {
            // Throws if no screen was read from the parcel.
            val appScreen = source.readParcelable<AppScreen>(
                ModoAppScreenWrapper::class.java.classLoader
            )!!
            val sharedArg = source.readBundle(
                ModoAppScreenWrapper::class.java.classLoader
            )

            return ModoAppScreenWrapper(
                appScreen = appScreen,
                sharedArg = sharedArg,
            )
        }

        override fun newArray(size: Int): Array<ModoAppScreenWrapper?> {
            return arrayOfNulls(size)
        }
    }
}
