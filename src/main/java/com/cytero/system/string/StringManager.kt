/*
 * Declares lookup of a string resource by id, formatted with string arguments.
 */
package com.cytero.system.string

interface StringManager {

    fun getString(stringRes: Int, vararg args: String): String
}
