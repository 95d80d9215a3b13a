/*
 * Lets Koin definitions get a Storage of T from the StorageFactory qualified by the given
 * StorageType, created under the key name.
 */
package com.cytero.system.utils

import com.cytero.system.storage.Storage
import com.cytero.system.storage.StorageFactory
import com.cytero.system.storage.StorageType
import org.koin.core.qualifier.qualifier
import org.koin.core.scope.Scope

inline fun <reified T> Scope.storage(name:String, type: StorageType): Storage<T> {
    return get<StorageFactory>(qualifier = qualifier(type)).create(T::class.java, key = name)
}
