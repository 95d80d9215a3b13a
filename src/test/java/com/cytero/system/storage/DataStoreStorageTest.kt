package com.cytero.system.storage

import com.cytero.system.storage.impl.DataStoreStorageFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreStorageTest {

    @Serializable
    data class Profile(val name: String, val age: Int)

    @Test
    fun persistentStorageUpdatesReadsObservesAndClears() = runBlocking {
        val factory = DataStoreStorageFactory(RuntimeEnvironment.getApplication(), Json)
        val storage = factory.create<Profile>(Profile::class.java, "profile")

        assertNull(storage.getOrNull())
        storage.update(Profile("Ann", 30))
        assertEquals(Profile("Ann", 30), storage.getOrNull())
        assertEquals(Profile("Ann", 30), storage.changes().first())

        storage.clear()
        assertNull(storage.getOrNull())
    }
}
