package com.cytero.system.storage

import java.lang.reflect.Type

/**
 * Abstraction for creating storage instances.
 */
interface StorageFactory {
	/**
	 * typeOfT selects the serializer; key names the backing store where one is used.
	 */
	fun <T> create(
    typeOfT: Type,
    key: String, defaultValue: T? = null
  ): Storage<T>
}
