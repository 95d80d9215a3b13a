/*
 * Checks the storage layer, built by a StorageFactory chosen by qualifier, in its persistent and
 * in-memory forms. It also covers the getOrUpdate helper, the FCM token holder that observes one
 * storage, and the JSON serializer underneath. Each storage holds one nullable value of a
 * serializable type and offers reads, updates, a change flow and clear. The tests run inside
 * runBlocking because the storage calls suspend.
 */
package com.cytero.system.storage

import androidx.datastore.core.CorruptionException
import com.cytero.features.fcm.FCM_TOKEN_STORAGE_QUALIFIER
import com.cytero.features.fcm.FcmTokenHolder
import com.cytero.system.storage.impl.JsonDataStoreSerializer
import com.cytero.system.utils.storage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    @Serializable
    data class Profile(val name: String, val age: Int)

    private val koin = GlobalContext.get()

    /**
     * The StorageType selects the factory through its Koin qualifier, and the key names the stored
     * value.
     */
    private fun create(type: StorageType, key: String) =
        koin.get<StorageFactory>(qualifier(type)).create<Profile>(Profile::class.java, key)

    @Test
    fun persistentStorageUpdatesReadsObservesAndClears() = runBlocking {
        val storage = create(StorageType.PERSISTENT, "profile")
        assertNull(storage.getOrNull())
        storage.update(Profile("Ann", 30))
        assertEquals(Profile("Ann", 30), storage.getOrNull())
        /**
         * first() returns at once with the stored value, so the change flow starts from the
         * current value rather than waiting for the next update.
         */
        assertEquals(Profile("Ann", 30), storage.changes().first())
        // Another storage under the same key reads the same file.
        assertEquals(Profile("Ann", 30), create(StorageType.PERSISTENT, "profile").getOrNull())

        /**
         * clear removes the value, so getOrNull returns null again.
         */
        storage.clear()
        assertNull(storage.getOrNull())
    }

    @Test
    fun inMemoryStorageHoldsItsValueUntilCleared() = runBlocking {
        val storage = create(StorageType.IN_MEMORY, "profile")
        storage.update(Profile("Bo", 7))
        assertEquals(Profile("Bo", 7), storage.getOrNull())
        assertEquals(Profile("Bo", 7), storage.changes().first())
        // Each in-memory storage starts empty.
        assertNull(create(StorageType.IN_MEMORY, "profile").getOrNull())
        storage.clear()
        // After clear the change flow's current value is null too, not only getOrNull.
        assertNull(storage.changes().first())
    }

    @Test
    fun getOrUpdateFetchesWhenEmptyOrAsked() = runBlocking {
        // Registered at runtime under its own name, so the test fetches a Storage<String> through
        // Koin the way app code would.
        koin.loadModules(listOf(module { single(named("greeting")) { storage<String>("greeting", StorageType.PERSISTENT) } }))
        val storage = koin.get<Storage<String>>(named("greeting"))
        // The storage is empty, so the fetch runs and "a" is stored and returned.
        assertEquals("a", storage.getOrUpdate { "a" })
        // doUpdate returning false keeps the stored "a", and the "b" fetch is not used.
        assertEquals("a", storage.getOrUpdate(doUpdate = { false }) { "b" })
        // With the default doUpdate the fetch runs again despite a stored value, replacing "a"
        // with "c".
        assertEquals("c", storage.getOrUpdate { "c" })
        assertEquals("c", storage.getOrNull())
    }

    @Test
    fun tokenHolderFollowsTheTokenStorage() = runBlocking {
        koin.get<Storage<String>>(named(FCM_TOKEN_STORAGE_QUALIFIER)).update("token-2")
        // The holder's flow reflects a write made straight to the storage under
        // FCM_TOKEN_STORAGE_QUALIFIER.
        assertEquals("token-2", koin.get<FcmTokenHolder>().changes().first())
    }

    @Test
    fun serializerReadsNothingAsNullAndBadJsonAsCorruption() = runBlocking {
        // Built with a null third argument; an empty stream then reads as null rather than
        // failing.
        val serializer = JsonDataStoreSerializer<Profile>(Profile::class.java, Json, null)
        assertNull(serializer.readFrom(ByteArray(0).inputStream()))
        // readFrom suspends, so it needs its own runBlocking inside the non-suspending
        // assertThrows lambda; truncated JSON must surface as DataStore's CorruptionException.
        assertThrows(CorruptionException::class.java) { runBlocking { serializer.readFrom("{\"name\":".byteInputStream()) } }
        // The method body is the runBlocking result; ending on Unit keeps the test returning void,
        // which JUnit requires, instead of the exception that assertThrows returns.
        Unit
    }
}
