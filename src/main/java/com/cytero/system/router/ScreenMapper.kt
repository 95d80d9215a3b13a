/*
 * Turns arbitrary objects into Screens through mapping functions registered per class.
 */
package com.cytero.system.router

import kotlin.reflect.KClass

interface ScreenMapper {
    fun <T : Any> map(screen: T): Screen

    fun <T> register(type: KClass<*>, map: (T) -> Screen)
}
