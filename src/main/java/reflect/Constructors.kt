/*
 * Reflection helpers on KClass: one finds the primary constructor through Kotlin reflection
 * internals, hence the suppressed visibility checks, and one instantiates a class through its only
 * constructor whose parameters are all optional.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package reflect

import kotlin.reflect.jvm.internal.KClassImpl
import kotlin.reflect.jvm.internal.KFunctionImpl

import kotlin.reflect.KClass
import kotlin.reflect.KFunction

import kotlin.reflect.jvm.internal.impl.descriptors.ConstructorDescriptor

// The primary flag is read from the reflection implementation's constructor descriptor
fun <T : Any> KClass<T>.primaryConstructor(): KFunction<T>? =
        (this as KClassImpl<T>).constructors.find { ((it as KFunctionImpl).descriptor as ConstructorDescriptor).isPrimary }

/**
 * callBy with an empty map lets each parameter take its default; zero or several matching
 * constructors throw.
 */
fun <T : Any> KClass<T>.newInstanceNoArgs() = constructors
        .singleOrNull { ctor -> ctor.parameters.all { param -> param.isOptional } }
        ?.callBy(emptyMap())
        ?: throw IllegalArgumentException("Class should have a single no-arg constructor: $this")
