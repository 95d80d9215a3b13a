package com.cytero.system.storage.impl

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer
import androidx.datastore.dataStore
import com.cytero.system.storage.Storage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

class DataStoreStorage<T>(
  private val context: Context,
  private val serializer: Serializer<T>,
  key: String,
) : Storage<T> {

  /**
   * key becomes the DataStore file name.
   */
  private val Context.prefsStore: DataStore<T> by dataStore(
    fileName = key,
    serializer = serializer
  )

  override suspend fun update(value: T) {
    context.prefsStore.updateData { value }
  }

  override suspend fun getOrNull(): T? {
    // data emits the stored value, or the serializer default if nothing was written.
    return context.prefsStore.data.firstOrNull()
  }

  override suspend fun clear() {
    // Clearing writes the serializer's default instead of deleting the file.
    context.prefsStore.updateData { serializer.defaultValue }
  }

  override fun changes(): Flow<T> {
    return context.prefsStore.data
  }
}
