/*
 * Merges collections into insertion-ordered sets and filters out empty member scopes.
 */
package app.collect

import kotlin.reflect.jvm.internal.impl.utils.SmartList as ScopeSet
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope as Scope

internal fun <T> mergeCollections(collection1: Collection<T>?, collection: Collection<T>) = when {
    collection.isEmpty() -> collection1
    collection1 == null -> collection
    // Mutates and returns collection1 itself when it is already a LinkedHashSet; otherwise it
    // copies it, so [1,2] and [2,3] give {1,2,3}.
    collection1 is LinkedHashSet -> collection1.apply { addAll(collection) }
    else -> LinkedHashSet(collection1).apply { addAll(collection) }
}

fun nonEmptyScopes(scopes: Iterable<Scope>) = scopes.fold(ScopeSet<Scope>()) { acc, scope ->
    if (scope != null && scope != Scope.Empty.INSTANCE)
        acc.apply { add(scope) }
    else
        acc
}
