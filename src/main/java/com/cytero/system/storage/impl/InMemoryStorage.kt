/*
 * Holds the value in a StateFlow that starts at null, so getOrNull returns null before the first
 * update and again after clear. Each instance keeps its own value.
 */
package com.cytero.system.storage.impl

import com.cytero.system.storage.Storage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull

class InMemoryStorage<T> : Storage<T> {
	private val valueFlow = MutableStateFlow<T?>(null)

	override suspend fun getOrNull(): T? = valueFlow.firstOrNull()

	override suspend fun update(value: T) {
		valueFlow.value = value
	}

	override suspend fun clear() {
		valueFlow.value = null
	}

	override fun changes(): Flow<T> = valueFlow as Flow<T>
}
