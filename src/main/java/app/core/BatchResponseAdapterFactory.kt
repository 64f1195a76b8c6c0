/*
 * Gives Gson a type adapter factory that handles only parameterized BatchResponseItem types. It
 * passes their element type to BatchResponseItem.createTypeAdapter, and Gson falls back to its
 * other factories for every other type.
 */
package app.core

import com.garvira.android.network.models.BatchResponseItem
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType

abstract class BatchResponseAdapterFactory : TypeAdapterFactory {

    companion object FactoryHolder {
        fun createFactory(): BatchResponseAdapterFactory = object : BatchResponseAdapterFactory() {
            override fun <T> create(gson: Gson, type: TypeToken<T>?): TypeAdapter<T>? {
                if (type != null && type.rawType == BatchResponseItem::class.java) {
                    // Requires the requested type to be parameterized, for example
                    // BatchResponseItem<Foo>; a raw type cannot be cast here.
                    val paramType = type.type as ParameterizedType
                    // For BatchResponseItem<Foo>, argument 0 is Foo, which becomes the body type.
                    val bodyType = TypeToken.get(paramType.actualTypeArguments[0])
                    @Suppress("UNCHECKED_CAST")
                    return BatchResponseItem.createTypeAdapter(bodyType, gson) as TypeAdapter<T>
                }
                // Returning null tells Gson that this factory does not handle the type.
                return null
            }
        }
    }
}
