/*
 * Memoises each KClass's JVM name, taken from java.name, in a concurrent map that lives for the
 * whole process.
 */
package reflect.fullname

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

private val fullNameCache: MutableMap<KClass<*>, String> = ConcurrentHashMap()

/**
 * Two threads that miss together both compute and store the same name, so the last write does no
 * harm.
 */
fun KClass<*>.getFullName(): String =
    fullNameCache[this] ?: loadFullName()

private fun KClass<*>.loadFullName(): String {
    val fullName = java.name
    fullNameCache[this] = fullName
    return fullName
}
