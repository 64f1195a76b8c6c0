/*
 * Rebuilds a reflective KFunction for a function object from the Kotlin Metadata annotation on its
 * class. It reads the serialized function proto and string table from data1 and data2 and
 * deserializes them into a function descriptor against the object's class. It then wraps that
 * descriptor in a KFunctionImpl with no owning container. The result is null when the class has no
 * Metadata annotation or its data1 is empty.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.reflect

import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.internal.deserializeToDescriptor
import kotlin.reflect.jvm.internal.KFunctionImpl
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmMetadataVersion
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmProtoBufUtil
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.TypeTable
import kotlin.reflect.jvm.internal.EmptyContainerForLocal

/**
 * Retorna la función referenciada por la etiqueta metadata
 */
@Suppress("UNCHECKED_CAST")
fun <R> Function<R>.readFunctionFromMetadata(): KFunction<R>? {
    val metadataRef = javaClass.getAnnotation(Metadata::class.java) ?: return null
    val d1 = metadataRef.data1
    if (d1.isEmpty()) {
        return null
    } else {

        val (strings, functionProto) =  JvmProtoBufUtil.readFunctionDataFrom(d1, metadataRef.data2)

        val classInfo = JvmMetadataVersion(metadataRef.metadataVersion, (metadataRef.extraInt and 0x8) != 0)

        val function = deserializeToDescriptor(this.javaClass, functionProto, strings, TypeTable(functionProto.typeTable), classInfo, MemberDeserializer::loadFunction)

        return KFunctionImpl(EmptyContainerForLocal, function) as KFunction<R>
    }
}
