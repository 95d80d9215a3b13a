/*
 * Wires FCM token storage: one persistent String storage, keyed by the qualifier constant and
 * registered as a named singleton. FcmTokenHolder receives that same instance, so tokens written
 * by the service reach the holder's change stream.
 */
package com.cytero.features.fcm

import com.cytero.system.storage.Storage
import com.cytero.system.storage.StorageFactory
import com.cytero.system.storage.StorageType
import org.koin.core.qualifier.named
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

const val FCM_TOKEN_STORAGE_QUALIFIER = "FCM_TOKEN_STORAGE_QUALIFIER"

val fcmModule = module {
    single<Storage<String>>(named(FCM_TOKEN_STORAGE_QUALIFIER)) {
        get<StorageFactory>(qualifier(StorageType.PERSISTENT))
            .create(String::class.java, FCM_TOKEN_STORAGE_QUALIFIER)
    }

    single {
        FcmTokenHolder(
            get<Storage<String>>(named(FCM_TOKEN_STORAGE_QUALIFIER))
        )
    }
}
