@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.reflect

import kotlin.reflect.jvm.internal.KotlinReflectionInternalError as a0_2
import kotlin.reflect.jvm.internal.KTypeImpl as x_2
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind as f_2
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
        else -> throw a0_2("Cannot calculate JVM erasure for type: $this")
    }

/**
 * Computes the class to which this type is erased on the JVM.
 */
public fun KType.jvmErasureOfType(): KClass<*> =
    classifier?.jvmErasure()
        ?: throw a0_2("Cannot calculate JVM erasure for type: $this")

/**
 * Every bound is cast to x_2, so any other KType implementation throws ClassCastException.
 */
private fun KTypeParameter.findClassifierToUse(upperBounds: List<KType>): KClass<*> {
    // The first bound whose class is neither an interface nor an annotation class is
    // preferred; otherwise the first bound is used.
    val upperBound =
        upperBounds.firstOrNull { bound ->
            val classDescriptor = (bound as x_2).type.constructor.declarationDescriptor as? e_2
            // A bound whose classifier is not an e_2 is skipped here but can still be picked by
            // the fallback.
            classDescriptor != null && classDescriptor.kind != f_2.INTERFACE && classDescriptor.kind != f_2.ANNOTATION_CLASS
        } ?: upperBounds.firstOrNull()

    // A bound that is itself a type parameter recurses into its own bounds. Empty bounds yield
    // Any.
    return upperBound?.jvmErasureOfType() ?: Any::class
}
