/*
 * Resolves string resources through an Android Context, passing the arguments on as format
 * arguments.
 */
package com.cytero.system.string

import android.content.Context

class StringManagerImpl(private val context: Context) : StringManager {

    override fun getString(stringRes: Int, vararg args: String): String {
        return context.getString(stringRes, *args)
    }
}
