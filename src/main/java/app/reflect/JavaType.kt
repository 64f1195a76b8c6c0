@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.reflect

import kotlin.reflect.jvm.internal.KTypeImpl as x_2
import java.lang.reflect.Type
import kotlin.reflect.KType
import kotlin.reflect.javaType as reflectJavaType

/**
 * Prefers the x_2 value when non-null. A non-x_2 receiver throws ClassCastException.
 */
@OptIn(ExperimentalStdlibApi::class)
public val KType.javaType: Type get() = (this as x_2).javaType ?: reflectJavaType
