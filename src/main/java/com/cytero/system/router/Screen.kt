/*
 * Marks a navigation destination, identified by a string id.
 */
package com.cytero.system.router

interface Screen {
    val id: String
}
