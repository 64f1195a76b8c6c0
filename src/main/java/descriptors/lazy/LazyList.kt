/*
 * The base isEmpty forces the lazy value, so the first call to it runs compute. Both the class and
 * isEmpty are open, so a subclass may answer differently.
 */
package descriptors.lazy

import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor as Descriptor
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

/** A list of descriptors computed once, on first use, through [storageManager]. */
open class LazyList(storageManager: StorageManager, compute: () -> List<Descriptor>) {
    private val values = storageManager.createLazyValue(compute)

    open val isEmpty: Boolean
        get() = values().isEmpty()
}
