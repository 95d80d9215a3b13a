/*
 * Contract for a file cache preloaded by URL and searched by URL or key.
 */
package com.cytero.system

import java.io.File

interface Cache {

    suspend fun preload(url: String): Boolean
    fun clear()
    fun findByUri(url: String): File?
    fun contain(key: String): Boolean
    fun findByKey(key: String): File?
}
