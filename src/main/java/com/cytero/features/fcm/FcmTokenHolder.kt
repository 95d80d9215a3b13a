/*
 * Exposes stored FCM token updates as a flow, dropping any null values the storage emits.
 */
package com.cytero.features.fcm

import com.cytero.system.storage.Storage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull

class FcmTokenHolder(private val tokenStorage: Storage<String>) {
    fun changes(): Flow<String> {
        return tokenStorage.changes().filterNotNull()
    }
}
