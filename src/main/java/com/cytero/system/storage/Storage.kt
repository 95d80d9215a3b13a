package com.cytero.system.storage

import kotlinx.coroutines.flow.Flow

/**
 * Simple abstraction to allow for persistent and in-memory storage options.
 */
interface Storage<T> {

  suspend fun update(value: T)

  /**
   * Null when no value is held.
   */
  suspend fun getOrNull(): T?

  suspend fun clear()

  fun changes(): Flow<T>
}
