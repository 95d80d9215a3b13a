/*
 * Keeps one value of T in a DataStore file named by key. Reads take the first emission of the data
 * flow, and updates replace the whole value. Every instance looks up its DataStore by file path in
 * one shared map, so two storages with the same key use the same DataStore.
 */
package com.cytero.system.storage.impl

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.datastore.dataStoreFile
import com.cytero.system.storage.Storage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

class DataStoreStorage<T>(
  private val context: Context,
  private val serializer: Serializer<T>,
  private val key: String,
) : Storage<T> {

  /**
   * key becomes the DataStore file name. Storages under the same file share its one DataStore, as DataStore allows
   * only one per file.
   */
  @Suppress("UNCHECKED_CAST")
  private val Context.prefsStore: DataStore<T>
    get() = dataStoreFile(key).let { file ->
      stores.getOrPut(file.absolutePath) { DataStoreFactory.create(serializer) { file } } as DataStore<T>
    }

  override suspend fun update(value: T) {
    context.prefsStore.updateData { value }
  }

  override suspend fun getOrNull(): T? {
    return context.prefsStore.data.firstOrNull()
  }

  override suspend fun clear() {
    // Clearing writes the serializer's default value instead of deleting the file, so later reads
    // return that default.
    context.prefsStore.updateData { serializer.defaultValue }
  }

  override fun changes(): Flow<T> {
    return context.prefsStore.data
  }

  private companion object {
    /**
     * This map lives in the companion object, so all instances and all factory calls reuse one
     * DataStore per absolute file path.
     */
    val stores = ConcurrentHashMap<String, DataStore<*>>()
  }
}
