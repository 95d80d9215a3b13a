/*
 * Keeps one mapping function per class in a mutable map, and register overwrites any earlier
 * function for the same class.
 */
package com.cytero.system.router

import kotlin.reflect.KClass

internal class ScreenMapperImpl : ScreenMapper {
    private val screens = mutableMapOf<KClass<*>, (Any) -> Screen?>()

    override fun <T> register(type: KClass<*>, map: (T) -> Screen) {
        screens[type] = map as (Any) -> Screen?
    }

    override fun <T : Any> map(screen: T): Screen {
        // The lookup uses the object's exact runtime class, so an instance of a subclass of a
        // registered type finds nothing and throws IllegalStateException.
        return screens[screen::class]?.invoke(screen)
            ?: throw IllegalStateException("not found screen impl of ${screen::class.simpleName}")
    }
}
