/*
 * Drives the app Router against a real FragmentActivity host and checks the resulting fragment
 * back stack, the log line each navigation writes, and how system back and recreation act on the
 * stack. TestScreen and HostActivity are minimal implementations of the screen and host contracts:
 * the host provides a FrameLayout with id 42 as the fragment container and starts at "home".
 * Router calls are queued and only rendered once the main looper is idled, so every stack check
 * follows idle(). Parts are also tested directly: ScreenMapperImpl, the external-screen launcher,
 * log events, AppModoRender.diff and parcelling of ModoAppScreenWrapper.
 */
package com.cytero.system.router

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.cytero.android.logs.Logger
import com.cytero.android.logs.event.ErrorEvent
import com.cytero.android.logs.event.NavigateBackEvent
import com.cytero.android.logs.event.OpenScreenEvent
import com.cytero.android.logs.event.PageShownEvent
import com.cytero.android.logs.event.PressButtonEvent
import com.cytero.buddy.MainActivity
import com.cytero.system.router.modo.AppModoRender
import com.cytero.system.router.modo.ModoAppScreenWrapper
import com.github.terrakok.modo.NavigationState
import java.io.File
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

class TestScreen(id: String, private val keepsInside: Boolean = false, private val finishReady: Job? = null) : AppScreen(id) {
    override fun create(sharedArgs: Bundle?): Fragment = Fragment()
    /**
     * Answers keepsInside for any screen id, so a screen built with keepsInside = true claims
     * every forward and the outer stack is left alone.
     */
    override fun replaceInternalScreenById(fragment: Fragment, screenId: String) = keepsInside
    /**
     * When finishReady is given, waiting on this screen suspends until the job completes; a null
     * job returns at once.
     */
    override suspend fun awaitFinishReady(fragment: Fragment) { finishReady?.join() }
    override fun describeContents() = 0
    /**
     * Only the id is written, so a screen restored from a parcel always has keepsInside = false
     * and no finishReady.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(id)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TestScreen> {
            override fun createFromParcel(source: Parcel) = TestScreen(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<TestScreen>(size)
        }
    }
}

class HostActivity : FragmentActivity(), RouterHost {
    /**
     * The same id that shown() looks up with findFragmentById(42).
     */
    override val containerId = 42
    override fun firstScreen(): Screen = TestScreen("home")
    override fun setOnBackPressedListener(onBackPressed: () -> Unit) {
        // The callback is tied to this activity's lifecycle, so it is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this) { onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The router's fragments go into this view, so its id must match containerId.
        setContentView(FrameLayout(this).apply { id = containerId })
    }
}

@RunWith(RobolectricTestRunner::class)
class RouterTest {

    /**
     * One Router instance from Koin is shared by every test in the class.
     */
    private val router = GlobalContext.get().get<Router>()
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var host: ActivityController<HostActivity>

    private fun start() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lists the back stack entry names in order and also checks that the fragment in the container
     * is tagged with the last name, so the visible fragment and the stack agree.
     */
    private fun shown(): List<String> = host.get().supportFragmentManager.let { manager ->
        (0 until manager.backStackEntryCount).map { manager.getBackStackEntryAt(it).name!! }
            .also { assertEquals(it.last(), manager.findFragmentById(42)!!.tag) }
    }

    @Test
    fun navigationChangesTheScreensAndIsLogged() {
        // Registers a String mapping, so router calls with a plain string id build a TestScreen.
        GlobalContext.get().get<ScreenMapper>().register<String>(String::class) { TestScreen(it) }
        start()
        assertEquals(listOf("home"), shown())
        router.forward(TestScreen("a"))
        router.forward("b")
        idle()
        assertEquals(listOf("home", "a", "b"), shown())
        // Replace swaps only the top entry: [home, a, b] becomes [home, a, c].
        router.replace("c")
        idle()
        assertEquals(listOf("home", "a", "c"), shown())
        // back and forward are queued before idling and rendered in order: c is popped, then d is
        // pushed.
        router.back()
        router.forward(TestScreen("d"))
        idle()
        assertEquals(listOf("home", "a", "d"), shown())
        router.backTo("a")
        idle()
        assertEquals(listOf("home", "a"), shown())
        // Reset clears the whole stack, "home" included, leaving only x.
        router.resetNavigation("x")
        idle()
        assertEquals(listOf("x"), shown())
        // Replace and reset are logged as opening their screen, while back and backTo have
        // messages of their own.
        assertEquals(
            listOf(
                "open screen with id = a", "open screen with id = b", "open screen with id = c", "navigate back",
                "open screen with id = d", "navigate back to screen with id = a", "open screen with id = x"
            ),
            ShadowLog.getLogsForTag("Logger").map { it.msg }
        )
    }

    @Test
    fun systemBackAndRecreationFollowTheChain() {
        start()
        router.forward(TestScreen("a"))
        router.forward(TestScreen("b"))
        idle()
        // Recreation restores the stack from saved state, which goes through each TestScreen's
        // parcel.
        host.recreate()
        assertEquals(listOf("home", "a", "b"), shown())
        // System back takes the same path as router.back, so b is popped.
        host.get().onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(listOf("home", "a"), shown())
        router.back()
        // Backing out of [home, a] twice leaves no screen, and the host activity is finished
        // rather than left with an empty container.
        router.back()
        idle()
        assertTrue(host.get().isFinishing)
    }

    @Test
    fun statesThatArriveWhileTheScreenFinishesRenderInTheirOrder() {
        start()
        val finishReady = Job()
        // Screen a keeps its finish open until finishReady completes.
        router.forward(TestScreen("a", finishReady = finishReady))
        idle()
        router.forward(TestScreen("b"))
        // Both states arrive while a is not ready; once the job completes they render in order, so
        // b is pushed and then popped, ending at [home, a].
        router.back()
        finishReady.complete()
        idle()
        assertEquals(listOf("home", "a"), shown())
    }

    @Test
    fun screenThatReplacesInsideItselfKeepsTheStack() {
        start()
        router.forward(TestScreen("tabs", keepsInside = true))
        idle()
        // Because tabs keeps every inner replace, inner never reaches the back stack, yet the
        // navigation is still logged.
        router.forward(TestScreen("inner"))
        idle()
        assertEquals(listOf("home", "tabs"), shown())
        assertEquals("open screen with id = inner", ShadowLog.getLogsForTag("Logger").last().msg)
    }

    @Test
    fun mapperMapsRegisteredClassesOnly() {
        val mapper = ScreenMapperImpl()
        mapper.register<Int>(Int::class) { TestScreen("n$it") }
        assertEquals("n7", mapper.map(7).id)
        // Long is not registered even though 7L holds the same value as 7, so mapping fails with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { mapper.map(7L) }
    }

    @Test
    fun launchStartsTheIntentOfEachExternalScreen() {
        router.launch(ExternalShareTextScreen("hi"))
        val text = shadowOf(application).nextStartedActivity
        // Text is shared through a chooser whose wrapped intent carries it as EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, text.action)
        assertEquals("hi", text.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        val video = File(application.cacheDir, "clip.mp4").apply { writeText("video") }
        // A file is shared as a content URI under the app's provider authority and cache path, and
        // the intent is pinned to the given package.
        router.launch(ExternalShareFileScreen(video, packageName = "com.share"))
        val file = shadowOf(application).nextStartedActivity
        assertEquals("com.share", file.`package`)
        assertEquals(
            Uri.parse("content://com.cytero.buddy/cache/clip.mp4"),
            file.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        )

        val screen = ExternalThirdPartyScreen("app://chat", "https://example.com/chat", "com.chat")
        router.launch(screen)
        val web = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to null, web.action to web.`package`)
        assertEquals("https://example.com/chat", web.dataString)
        shadowOf(application.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("app://chat")).setPackage("com.chat"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.chat"; name = "Chat" } }
        )
        // Once the shadow package manager resolves the app intent, the same screen opens the app
        // link in com.chat instead.
        router.launch(screen)
        val app = shadowOf(application).nextStartedActivity
        assertEquals("com.chat", app.`package`)
        assertEquals("app://chat", app.dataString)

        // restartApp ends the process, so only the intent it starts is checked.
        val restart = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
    }

    @Test
    fun logEventsWriteTheirMessages() {
        val logger = GlobalContext.get().get<Logger>()
        val error = IllegalStateException("broken")
        // One event of each kind, logged in order; NavigateBackEvent with and without a target id
        // gives two different messages.
        listOf(
            ErrorEvent(error), NavigateBackEvent(), NavigateBackEvent("a"), OpenScreenEvent("b"),
            PageShownEvent("feed"), PressButtonEvent("send")
        ).forEach(logger::log)
        val logs = ShadowLog.getLogsForTag("Logger")
        assertEquals(
            listOf(
                "broken", "navigate back", "navigate back to screen with id = a", "open screen with id = b",
                "page shown: feed", "pressed button with id = send"
            ),
            logs.map { it.msg }
        )
        // Only ErrorEvent is checked for level and throwable: it logs at ERROR and attaches the
        // exception.
        assertEquals(Log.ERROR, logs[0].type)
        assertEquals(error, logs[0].throwable)
    }

    @Test
    fun diffComparesScreenIdsInOrder() {
        // Builds a navigation state whose wrappers hold TestScreens with the given ids.
        fun state(vararg ids: String) = NavigationState(ids.map { ModoAppScreenWrapper(TestScreen(it)) })
        // diff is true exactly when the id lists differ, in length or at any position; equal
        // lists, two empty ones included, give false.
        assertFalse(AppModoRender.diff(state(), state()))
        assertTrue(AppModoRender.diff(state(), state("a")))
        assertTrue(AppModoRender.diff(state("a"), state()))
        assertFalse(AppModoRender.diff(state("a", "b"), state("a", "b")))
        assertTrue(AppModoRender.diff(state("a", "b"), state("a", "c")))
        assertTrue(AppModoRender.diff(state("a", "b"), state("a", "b", "c")))
    }

    @Test
    fun wrapperSurvivesAParcel() {
        val parcel = Parcel.obtain()
        // The shared-argument bundle must survive next to the screen, which itself round-trips
        // through TestScreen.CREATOR.
        ModoAppScreenWrapper(TestScreen("a"), Bundle().apply { putString("k", "v") }).writeToParcel(parcel, 0)
        // Rewind first, or createFromParcel would start reading after the written data.
        parcel.setDataPosition(0)
        val restored = ModoAppScreenWrapper.CREATOR.createFromParcel(parcel)
        assertEquals("a", restored.appScreen.id)
        assertEquals("v", restored.sharedArg!!.getString("k"))
    }
}
