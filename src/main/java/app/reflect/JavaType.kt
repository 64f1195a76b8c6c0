@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.reflect

import kotlin.reflect.jvm.internal.KTypeImpl
import java.lang.reflect.Type
import kotlin.reflect.KType
import kotlin.reflect.javaType as reflectJavaType

/**
 * Prefers the KTypeImpl value when non-null. A non-KTypeImpl receiver throws ClassCastException.
 */
@OptIn(ExperimentalStdlibApi::class)
public val KType.javaType: Type get() = (this as KTypeImpl).javaType ?: reflectJavaType
