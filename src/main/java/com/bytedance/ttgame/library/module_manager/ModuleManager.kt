/*
 * Concurrent map from an interface Class to its implementation, where registering a class again
 * replaces the earlier value and getService returns null if nothing is registered.
 */
package com.bytedance.ttgame.library.module_manager

import java.util.concurrent.ConcurrentHashMap

object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T? = services[clazz] as T?

    fun <T> registerService(clazz: Class<T>, impl: T) {
        services[clazz] = impl as Any
    }
}
