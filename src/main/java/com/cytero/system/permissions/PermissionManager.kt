package com.cytero.system.permissions

/**
 * Both calls suspend; each returns true only when the permission is granted.
 */
interface PermissionManager {
    suspend fun check(permission: String): Boolean

    suspend fun request(permission: String): Boolean
}
