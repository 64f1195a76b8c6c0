@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.reflect

import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer as v_2
import kotlin.reflect.KFunction as g_2
import kotlin.reflect.jvm.internal.deserializeToDescriptor
import kotlin.reflect.jvm.internal.KFunctionImpl as j_2
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmMetadataVersion as e_2
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmProtoBufUtil
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.TypeTable
import kotlin.reflect.jvm.internal.EmptyContainerForLocal

/**
 * Retorna la función referenciada por la etiqueta metadata
 */
@Suppress("UNCHECKED_CAST")
fun <R> Function<R>.readFunctionFromMetadata(): g_2<R>? {
    // Returns null for classes without Kotlin metadata or with empty data1.
    val metadataRef = javaClass.getAnnotation(Metadata::class.java) ?: return null
    val d1 = metadataRef.data1
    if (d1.isEmpty()) {
        return null
    } else {

        val (strings, functionProto) =  JvmProtoBufUtil.readFunctionDataFrom(d1, metadataRef.data2)

        // Only bit 0x8 of extraInt is read here; the other bits are ignored.
        val classInfo = e_2(metadataRef.metadataVersion, (metadataRef.extraInt and 0x8) != 0)

        val function = deserializeToDescriptor(this.javaClass, functionProto, strings, TypeTable(functionProto.typeTable), classInfo, v_2::loadFunction)

        return j_2(EmptyContainerForLocal, function) as g_2<R>
    }
}
