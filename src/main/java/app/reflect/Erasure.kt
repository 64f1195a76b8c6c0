@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.reflect

import kotlin.reflect.jvm.internal.KotlinReflectionInternalError
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter

/**
 * Computes the class to which this classifier is erased on the JVM.
 * A type parameter is erased through its upper bounds, or to `Any` if it has none.
 */
public fun KClassifier.jvmErasure(): KClass<*> =
    when (this) {
        is KClass<*> -> this
        is KTypeParameter -> findClassifierToUse(upperBounds)
        else -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")
    }

/**
 * Computes the class to which this type is erased on the JVM.
 */
public fun KType.jvmErasureOfType(): KClass<*> =
    classifier?.jvmErasure()
        ?: throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")

/**
 * Every bound is cast to KTypeImpl, so any other KType implementation throws ClassCastException.
 */
private fun KTypeParameter.findClassifierToUse(upperBounds: List<KType>): KClass<*> {
    // The first bound whose class is neither an interface nor an annotation class is
    // preferred; otherwise the first bound is used.
    val upperBound =
        upperBounds.firstOrNull { bound ->
            val classDescriptor = (bound as KTypeImpl).type.constructor.declarationDescriptor as? ClassDescriptor
            // A bound whose classifier is not a ClassDescriptor is skipped here but can still be
            // picked by the fallback.
            classDescriptor != null && classDescriptor.kind != ClassKind.INTERFACE && classDescriptor.kind != ClassKind.ANNOTATION_CLASS
        } ?: upperBounds.firstOrNull()

    // A bound that is itself a type parameter recurses into its own bounds. Empty bounds yield
    // Any.
    return upperBound?.jvmErasureOfType() ?: Any::class
}
