/*
 * Returns a new, empty in-memory storage on each call and ignores the type, key and default value.
 */
package com.cytero.system.storage.impl

import com.cytero.system.storage.Storage
import com.cytero.system.storage.StorageFactory
import java.lang.reflect.Type

class InMemoryStorageFactory : StorageFactory {
	override fun <T> create(typeOfT: Type, key: String, defaultValue: T?): Storage<T> {
		return InMemoryStorage()
	}
}
