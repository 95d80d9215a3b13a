/*
 * Two storage options: persistent storage and in-memory storage.
 */
package com.cytero.system.storage

enum class StorageType {
	PERSISTENT,
	IN_MEMORY,
}
