/*
 * Exercises the app's system service wrappers, each fetched from the running Koin graph, against
 * Robolectric shadows of the package manager, microphone, clipboard, permissions and activities.
 * Each test first sets up shadow state, such as an installed package, a fake audio source, a
 * granted permission or a started activity, and then checks what the wrapper reports. Suspending
 * calls go through onMain, which starts them on the main dispatcher and idles until they complete.
 * That way a call that waits on main-thread callbacks still finishes inside the test.
 */
package com.cytero.system

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import androidx.activity.ComponentActivity
import com.cytero.buddy.page.installPlayStoreReferrer
import com.cytero.idleUntil
import com.cytero.system.audio.MicAudioRecorder
import com.cytero.system.clipboard.ClipboardManager
import com.cytero.system.install_referrer.InstallReferrerHolder
import com.cytero.system.installed_app.AppsManager
import com.cytero.system.permissions.PermissionManager
import com.cytero.system.phone.PhoneHelper
import com.cytero.system.string.StringManager
import com.cytero.system.utils.CurrentActivityHolder
import com.cytero.system.utils.activityChanged
import com.cytero.system.utils.currentActivityHolder
import io.michaelrocks.libphonenumber.android.NumberParseException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class SystemServicesTest {

    /**
     * GlobalContext.get() throws unless Koin was started before this class is constructed, so
     * every test relies on an already started Koin context.
     */
    private val koin = GlobalContext.get()
    private val application = RuntimeEnvironment.getApplication()

    /**
     * Runs [block] on the main thread, as the app's callers do, and loops the main thread until it ends.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        // Main.immediate runs block at once only up to its first suspension; the rest runs when
        // the main looper is idled, which is why the result is polled rather than awaited.
        val result = CoroutineScope(Dispatchers.Main.immediate).async { block() }
        idleUntil { result.isCompleted }
        // getCompleted is only legal once isCompleted is true; if block threw, its exception is
        // rethrown here.
        return result.getCompleted()
    }

    @Test
    fun appsManagerFindsInstalledAppsOnly() {
        val apps = koin.get<AppsManager>()
        val icon = ColorDrawable(Color.BLUE)
        // The package gets both a label and an icon so every lookup has something to return;
        // "com.none" is never installed, and each lookup for it is expected to give false or null.
        shadowOf(application.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = "com.chat"
                applicationInfo = ApplicationInfo().apply { packageName = "com.chat"; nonLocalizedLabel = "Chat" }
            })
            setApplicationIcon("com.chat", icon)
        }
        assertTrue(apps.isInstalled("com.chat"))
        assertEquals("Chat", apps.getAppName("com.chat"))
        // assertSame rather than assertEquals: the wrapper must hand back the very drawable the
        // shadow holds.
        assertSame(icon, apps.getAppIcon("com.chat"))
        assertFalse(apps.isInstalled("com.none"))
        assertNull(apps.getAppName("com.none"))
        assertNull(apps.getAppIcon("com.none"))
    }

    @Test
    fun recorderWritesAWaveFileWithItsHeaderAndDuration() {
        // The microphone gives 1024 bytes every 32 ms, as 16 kHz 16-bit mono does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 32 ms and fills the whole requested range with 7, so the recorded
            // data is a whole number of reads and every sample byte is 7.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(32)
                audioData.fill(7, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        val file = File(application.cacheDir, "memo.wav")
        // The shadow retriever reports "150" for this exact path, so the duration the recorder
        // returns must come from the finished file's metadata, not from a clock.
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "150")
        val recorder = koin.get<MicAudioRecorder>()
        recorder.start("memo")
        // About 150 ms at one read per 32 ms gives roughly four or five reads; the count is not
        // asserted, only that the data is a whole number of 1024-byte reads.
        Thread.sleep(150)
        val audio = recorder.stop()

        assertEquals(file, audio.audio)
        assertEquals(150L, audio.duration)
        val bytes = file.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // A canonical WAV header is 44 bytes; everything after it is PCM data.
        val dataSize = bytes.size - 44
        assertTrue(dataSize > 0 && dataSize % 1024 == 0)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
        // plus the data.
        assertEquals(36 + dataSize, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(16, header.getInt(16))
        // Format 1 is PCM, with 1 channel.
        assertEquals(listOf<Short>(1, 1), listOf(header.getShort(20), header.getShort(22)))
        // Byte rate = 16000 samples/s × 1 channel × 2 bytes = 32000.
        assertEquals(listOf(16_000, 32_000), listOf(header.getInt(24), header.getInt(28)))
        // Block align is 2 bytes per frame (1 channel × 16 bits), followed by 16 bits per sample.
        assertEquals(listOf<Short>(2, 16), listOf(header.getShort(32), header.getShort(34)))
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(dataSize, header.getInt(40))
        assertTrue(bytes.drop(44).all { it == 7.toByte() })
    }

    @Test
    fun phoneHelperReadsAndChecksNumbers() {
        val phone = koin.get<PhoneHelper>()
        // Calling codes come back as bare digit strings, without a "+".
        assertEquals("1", phone.getCallingCodeForCountry("US"))
        assertEquals("44", phone.getCallingCodeForCountry("GB"))
        assertEquals("44", phone.parseCallingCode("+44 20 7946 0958"))
        // Parsed without a "+" prefix, the national number still comes back as digits only, with
        // the punctuation dropped.
        assertEquals("6502530000", phone.parseNationalNumber("(650) 253-0000"))
        assertTrue(phone.isValidNumber("650-253-0000", "1"))
        // Seven digits are too short for a number under calling code 1, so validation returns
        // false instead of throwing.
        assertFalse(phone.isValidNumber("253-0000", "1"))
        // Parsing throws NumberParseException for text with no number in it, while isValidNumber
        // takes the same input and returns false.
        assertThrows(NumberParseException::class.java) { phone.parseCallingCode("call me") }
        assertThrows(NumberParseException::class.java) { phone.parseNationalNumber("") }
        assertFalse(phone.isValidNumber("call me", "1"))
    }

    @Test
    fun stringsAndClipboard() {
        val strings = koin.get<StringManager>()
        // The format string comes from the Material library, so the expected output is known: the
        // two arguments joined by an en dash.
        assertEquals("May 1 – May 9", strings.getString(com.google.android.material.R.string.mtrl_picker_range_header_selected, "May 1", "May 9"))
        koin.get<ClipboardManager>().sendTextToClipboard("copied")
        // The result is read back through the platform ClipboardManager, not the app's wrapper of
        // the same name, to show the text really reached the system clipboard.
        val clip = application.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("copied", clip.getItemAt(0).text)
    }

    @Test
    fun referrerWithoutPlayStoreIsEmpty() {
        // With no Play Store referrer service, the lookup yields an empty map rather than an
        // error.
        assertEquals(emptyMap<String, String>(), onMain { koin.get<InstallReferrerHolder>().getReferrerParams() })
    }

    @Test
    fun referrerKeepsTheKeyValuePairsOnly() {
        installPlayStoreReferrer(application, "a=1&b=2&junk")
        // "junk" has no "=", so it is dropped; only a=1 and b=2 survive.
        assertEquals(mapOf("a" to "1", "b" to "2"), onMain { koin.get<InstallReferrerHolder>().getReferrerParams() })
    }

    @Test
    fun permissionsAreCheckedAndAGrantedOneNeedsNoDialog() {
        val permissions = koin.get<PermissionManager>()
        // A started activity exists so a request could show a dialog; lastRequestedPermission
        // stays null below because the permission was already granted.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertFalse(onMain { permissions.check(Manifest.permission.RECORD_AUDIO) })
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(onMain { permissions.check(Manifest.permission.RECORD_AUDIO) })
        assertTrue(onMain { permissions.request(Manifest.permission.RECORD_AUDIO) })
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    /**
     * Delegates CurrentActivityHolder to the holder for this context; created is delegated to
     * activityChanged with an identity lambda, and the test expects it to track the latest
     * activity just as activity does.
     */
    class Tracker(context: Context) : CurrentActivityHolder by context.currentActivityHolder() {
        val created: android.app.Activity by activityChanged { it }
    }

    @Test
    fun currentActivityFollowsTheStartedActivity() {
        val tracker = Tracker(application)
        // Before any activity has started, reading activity throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { tracker.activity }
        val first = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertSame(first, tracker.activity)
        assertSame(first, tracker.created)
        val second = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertSame(second, tracker.activity)
        assertSame(second, tracker.created)
    }
}
