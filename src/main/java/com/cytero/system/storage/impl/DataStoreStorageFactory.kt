/*
 * Builds disk-backed storages. Each call wraps a DataStoreStorage, whose file is named by key,
 * around a JSON serializer made for typeOfT and defaultValue.
 */
package com.cytero.system.storage.impl

import android.content.Context
import androidx.datastore.core.Serializer
import com.cytero.system.storage.Storage
import com.cytero.system.storage.StorageFactory
import java.lang.reflect.Type
import kotlinx.serialization.StringFormat

class DataStoreStorageFactory(
	private val context: Context,
	private val stringFormat: StringFormat
) : StorageFactory {

	override fun <T> create(typeOfT: Type, key: String, defaultValue: T?)
			: Storage<T> {
		return JsonDataStoreSerializer<Any>(typeOfT, stringFormat, defaultValue)
			.let { DataStoreStorage(context, it as Serializer<T>, key) }
	}
}
