package app.reflect

import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer as v_2
import kotlin.reflect.KFunction as g_2
import kotlin.reflect.jvm.internal.UtilKt as i0_2
import kotlin.reflect.jvm.internal.KFunctionImpl as j_2
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmMetadataVersion as e_2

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

        val (strings, functionProto) =  na.g_2.j(d1, metadataRef.data2)

        // Only bit 0x8 of extraInt is read here; the other bits are ignored.
        val classInfo = e_2(metadataRef.metadataVersion, (metadataRef.extraInt and 0x8) != 0)

        val function = i0_2.g(this.javaClass, functionProto, strings, la.g_2(functionProto.n0()), classInfo, v_2::j)

        return j_2(j9.b_2.d, function) as g_2<R>
    }
}
