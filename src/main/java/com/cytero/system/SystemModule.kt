/*
 * Registers the system-level services as Koin singletons, each bound to its interface and built
 * from the Android context supplied when Koin starts. One shared JSON StringFormat feeds the
 * persistent storage factory, and two StorageFactory bindings are told apart only by StorageType
 * qualifiers. The router, apps manager and permission manager are created eagerly at Koin start;
 * the rest are built on first request and reused afterwards. The router depends on the screen
 * mapper and on a logger resolved from the Koin graph.
 */
package com.cytero.system

import android.content.Context
import com.cytero.system.audio.MicAudioRecorder
import com.cytero.system.audio.MicAudioRecorderImpl
import com.cytero.system.clipboard.ClipboardManager
import com.cytero.system.clipboard.ClipboardManagerImpl
import com.cytero.system.install_referrer.InstallReferrerHolder
import com.cytero.system.install_referrer.InstallReferrerHolderImpl
import com.cytero.system.installed_app.AppsManager
import com.cytero.system.installed_app.AppsManagerImp
import com.cytero.system.permissions.PermissionManager
import com.cytero.system.permissions.PermissionManagerImpl
import com.cytero.system.phone.PhoneHelper
import com.cytero.system.phone.PhoneHelperImpl
import com.cytero.system.router.Router
import com.cytero.system.router.ScreenMapper
import com.cytero.system.router.ScreenMapperImpl
import com.cytero.system.router.modo.ModoRouter
import com.cytero.system.storage.impl.InMemoryStorageFactory
import com.cytero.system.storage.impl.DataStoreStorageFactory
import com.cytero.system.storage.StorageFactory
import com.cytero.system.storage.StorageType
import com.cytero.system.string.StringManager
import com.cytero.system.string.StringManagerImpl
import kotlinx.serialization.StringFormat
import kotlinx.serialization.json.Json
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

val systemModule = module {
    single<InstallReferrerHolder> {
        InstallReferrerHolderImpl(
            context = androidContext()
        )
    }
    single<StringFormat> {
        Json {
            // Unknown JSON keys are skipped instead of failing decoding; storage shares this
            // format.
            ignoreUnknownKeys = true
        }
    }
    // Callers must request this factory with the same PERSISTENT qualifier; an unqualified
    // get<StorageFactory>() matches neither binding.
    single<StorageFactory>(qualifier(StorageType.PERSISTENT)) {
        DataStoreStorageFactory(
            context = androidContext(),
            stringFormat = get(),
        )
    }
    single<StorageFactory>(qualifier(StorageType.IN_MEMORY)) {
        InMemoryStorageFactory()
    }
    single<ScreenMapper> {
        ScreenMapperImpl()
    }
    // Because it is created at start, a failure here, such as a logger that cannot be resolved,
    // surfaces when Koin starts rather than on first navigation.
    single<Router>(createdAtStart = true) {
        ModoRouter(
            context = androidContext(),
            screenMapper = get(),
            logger = get(),
        )
    }
    single<AppsManager>(createdAtStart = true) {
        AppsManagerImp(
            context = androidContext(),
        )
    }
    // The platform type is written out in full because the module's own ClipboardManager interface
    // is imported under the same simple name.
    single<ClipboardManager> {
        ClipboardManagerImpl(
            androidContext().getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        )
    }
    single<PermissionManager>(createdAtStart = true) {
        PermissionManagerImpl(androidContext())
    }
    single<MicAudioRecorder> {
        MicAudioRecorderImpl(androidContext())
    }
    single<PhoneHelper> {
        PhoneHelperImpl(
            context = androidContext(),
        )
    }
    single<StringManager> {
        StringManagerImpl(
            context = androidContext(),
        )
    }
    // With no explicit type, this binding is keyed by the inferred AssetManager type.
    single {
        androidContext().assets
    }
}
