/*
 * Implements the app's Router on a single Modo instance, logging navigation through the logger and
 * mapping arbitrary screen objects to Screens with screenMapper. Activity lifecycle callbacks
 * registered on the Application tie Modo to whichever activity implements RouterHost. Modo is
 * initialized on create, gets an AppModoRender attached on resume and detached on pause, saves its
 * state with the activity and exits on destroy. Only AppScreen instances can be shown; they are
 * wrapped in ModoAppScreenWrapper.
 */
package com.cytero.system.router.modo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.github.terrakok.modo.Modo
import com.github.terrakok.modo.android.AppReducer
import com.github.terrakok.modo.android.ExternalScreen as ModoExternalScreen
import com.github.terrakok.modo.android.init
import com.github.terrakok.modo.android.launch
import com.github.terrakok.modo.android.saveState
import com.github.terrakok.modo.back
import com.github.terrakok.modo.backTo
import com.github.terrakok.modo.exit
import com.github.terrakok.modo.forward
import com.github.terrakok.modo.newStack
import com.github.terrakok.modo.replace
import com.cytero.android.logs.Logger
import com.cytero.android.logs.event.NavigateBackEvent
import com.cytero.android.logs.event.OpenScreenEvent
import com.cytero.system.router.AppScreen
import com.cytero.system.router.ExternalScreen
import com.cytero.system.router.Router
import com.cytero.system.router.RouterHost
import com.cytero.system.router.Screen
import com.cytero.system.router.ScreenMapper
import com.cytero.system.utils.DefaultActivityLifecycleCallbacks

internal class ModoRouter(
    private val context: Context,
    private val screenMapper: ScreenMapper,
    private val logger: Logger,
) : Router {

    /**
     * Created at most once until the host is destroyed, then cleared, so the next resumed host
     * gets a render bound to its own activity and container.
     */
    private var modoRender: AppModoRender? = null

    private val modo = Modo(AppReducer(context))

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(object : DefaultActivityLifecycleCallbacks() {

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) {
                val routerHost: RouterHost = activity as? RouterHost ?: return
                // Modo receives the saved state together with the host's first screen.
                modo.init(savedInstanceState, routerHost.firstScreen().toModoScreen())
                routerHost.setOnBackPressedListener { modo.back() }
            }

            override fun onActivityResumed(activity: Activity) {
                val routerHost: RouterHost = activity as? RouterHost ?: return

                // Hosts that are not a FragmentActivity get no new render; modo.render is then set
                // to whatever is stored, possibly null.
                if (modoRender == null && activity is FragmentActivity) {
                    modoRender = AppModoRender(activity, routerHost.containerId)
                }
                modo.render = modoRender
            }

            override fun onActivityPaused(activity: Activity) {
                if (activity !is RouterHost)
                    return

                // No render is attached between pause and the next resume.
                modo.render = null
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                if (activity !is RouterHost)
                    return

                modo.saveState(outState)
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (activity !is RouterHost)
                    return

                // Dropping the render releases its reference to the destroyed activity.
                modo.exit()
                modoRender = null
            }
        })
    }

    /**
     * Maps the object and delegates to the Screen overload, which does the logging.
     */
    override fun forward(screen: Any) {
        this.forward(screen = screenMapper.map(
            screen = screen,
        ))
    }

    override fun replace(screen: Any) {
        this.replace(screen = screenMapper.map(
            screen = screen,
        ))
    }

    override fun forward(screen: Screen) {
        logger.log(OpenScreenEvent(screen.id))
        // If the top screen can show this id inside its own fragment, nothing is pushed; the open
        // event is logged either way.
        if (modoRender?.replaceInCurrentScreenById(screen.id) == true)
            return

        modo.forward(screen.toModoScreen())
    }

    override fun launch(externalScreen: ExternalScreen) {
        modo.launch(
            screen = externalScreen.toExternalModoScreen(),
        )
    }

    override fun replace(screen: Screen) {
        logger.log(OpenScreenEvent(screen.id))
        modo.replace(screen.toModoScreen())
    }

    override fun back() {
        logger.log(NavigateBackEvent())
        modo.back()
    }

    override fun backTo(screen: Any) {
        // Only the mapped id is used to pick the screen to return to.
        val screenId = screenMapper.map(screen).id
        logger.log(NavigateBackEvent(screenId))
        modo.backTo(screenId)
    }

    override fun resetNavigation(screen: Any) {
        val appScreen = screenMapper.map(screen)
        logger.log(OpenScreenEvent(appScreen.id))
        // Replaces the whole stack with the single mapped screen.
        modo.newStack(appScreen.toModoScreen())
    }

    override fun restartApp() {
        // Starts the launch intent as a new, cleared task and then ends the process; the lambda
        // throws if the package has no launch intent.
        modo.launch {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            } ?: error("Launch intent not found")
        }

        System.exit(0)
    }

    private fun Screen.toModoScreen(): com.github.terrakok.modo.Screen {
        // Any Screen that is not an AppScreen fails here with an IllegalStateException.
        val appScreen = this as? AppScreen ?: error("")
        return ModoAppScreenWrapper(appScreen)
    }

    private fun ExternalScreen.toExternalModoScreen(): ModoExternalScreen {
        // The external screen is built from the stored context when Modo invokes this lambda.
        return ModoExternalScreen {
            this.create(context)
        }
    }
}
