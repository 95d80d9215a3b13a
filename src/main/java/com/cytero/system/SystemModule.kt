package com.cytero.system

import com.cytero.system.audio.MicAudioRecorder
import com.cytero.system.clipboard.ClipboardManager
import com.cytero.system.install_referrer.InstallReferrerHolder
import com.cytero.system.installed_app.AppsManager
import com.cytero.system.permissions.PermissionManager
import com.cytero.system.phone.PhoneHelper
import com.cytero.system.router.Router
import com.cytero.system.router.ScreenMapper
import com.cytero.system.storage.InMemoryStorageFactory
import com.cytero.system.storage.PersistentStorageFactory
import com.cytero.system.storage.StorageFactory
import com.cytero.system.storage.StorageType
import com.cytero.system.string.StringManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.StringFormat
import kotlinx.serialization.json.Json
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

val systemModule = module {
    single {
        InstallReferrerHolder(
            context = androidContext()
        )
    }
    single<StringFormat> {
        Json {
            // Unknown JSON keys are skipped instead of failing decoding; both storage and
            // StringManager share this format.
            ignoreUnknownKeys = true
        }
    }
    // The two StorageFactory bindings differ only by qualifier, so every lookup must name one.
    single<StorageFactory>(qualifier(StorageType.PERSISTENT)) {
        PersistentStorageFactory(
            context = androidContext(),
            stringFormat = get(),
        )
    }
    single<StorageFactory>(qualifier(StorageType.IN_MEMORY)) {
        InMemoryStorageFactory()
    }
    single<ScreenMapper> {
        ScreenMapper()
    }
    // Built when Koin starts, not on first injection.
    single(createdAtStart = true) {
        // Router's IO scope is created here and is tied to no lifecycle owner.
        Router(
            scope = CoroutineScope(Dispatchers.IO),
            storageFactory = get(qualifier(StorageType.PERSISTENT)),
            screenMapper = get(),
        )
    }
    single(createdAtStart = true) {
        AppsManager(
            storageFactory = get(qualifier(StorageType.PERSISTENT)),
            context = androidContext(),
        )
    }
    single {
        ClipboardManager(
            storageFactory = get(qualifier(StorageType.PERSISTENT))
        )
    }
    single(createdAtStart = true) {
        PermissionManager()
    }
    single {
        MicAudioRecorder()
    }
    single {
        PhoneHelper(
            context = androidContext(),
        )
    }
    single {
        StringManager(
            assetManager = androidContext().assets,
            stringFormat = get(),
        )
    }
    // StringManager takes assets from the context directly, not from this binding.
    single {
        androidContext().assets
    }
}
