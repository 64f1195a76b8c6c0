/*
 * A LazyList whose isEmpty is always false without running compute, so checking for emptiness
 * never forces the list to be built.
 */
package descriptors.lazy

import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor as Descriptor
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

class LazyNonEmptyList(
    storageManager: StorageManager,
    compute: () -> List<Descriptor>
) : LazyList(storageManager, compute) {
    override val isEmpty: Boolean
        get() = false
}
