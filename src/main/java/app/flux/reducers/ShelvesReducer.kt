/*
 * Computes the next ShelvesState from a dispatched action and the current AppState. Shelf objects
 * live once in an id-keyed map, while the per-user custom, last-modified and slug-keyed lists, and
 * each shelf's form list, hold only ids in PagedData. Fetched pages are merged into the existing
 * PagedData at the action's offset. Branches build new states with copy and map plus instead of
 * mutating the input. The private putShelf helper is the shared path for storing one shelf
 * combined with the one already known.
 */
package app.flux.reducers

import org.rekotlin.Action
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.actions.ShelvesAction
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.ShelvesState
import com.garvira.android.flux.states.merge
import com.garvira.android.flux.states.minus
import com.garvira.android.flux.states.plus
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Shelf

object ShelvesReducer {
/**
 * Reads state.shelves and, only for slug-shelf fetches, state.auth.id. Returning shelvesState
 * itself means the slice is unchanged.
 */
public fun reduce(action: Action, state: AppState): ShelvesState {
    val shelvesState = state.shelves

    return when (action) {
        is ShelvesAction.SetShelf -> {
            // putShelf passes the response through Shelf.merge with any shelf already stored under
            // this id, rather than replacing it directly.
            shelvesState.putShelf(action.response.id, action.response)
        }

        is SearchActions.SetShelves -> {
            // Writes go to a mutable copy, but each lookup reads the original map, so duplicate
            // ids in one response are each merged with the originally stored shelf.
            val objectsMap = shelvesState.objects.toMutableMap()
            for (searchShelfResult in action.response) {
                shelvesState.objects[searchShelfResult.id]?.let {
                    // The search result is the receiver here. For example, a stored id "a" becomes
                    // result.merge(stored), while an unseen id "b" is stored as the result alone.
                    objectsMap[searchShelfResult.id] = searchShelfResult.result.merge(it)
                } ?: run {
                    objectsMap[searchShelfResult.id] = searchShelfResult.result
                }
            }

            shelvesState.copy(
                objects = objectsMap,
            )
        }

        is ShelvesRequests.FetchShelvesForUser.Success -> {
            val user = action.userId
            // This is null when the user has no page yet. The merge call below compiles on it, so
            // that merge extension accepts a nullable receiver.
            val oldList = shelvesState.customUserShelves[user]

            // Only ids, in response order, go into the user's list. The shelf objects go into
            // objects.
            val newList = action.shelves.map { it.id }

            // Already known shelves are merged with the fetched ones
            val newObjects = shelvesState.objects.plus(action.shelves.map { shelf ->
                val oldShelf = shelvesState.objects[shelf.id]
                // Unlike putShelf, the stored shelf is the receiver here and the fetched one is
                // the argument.
                val newShelf = oldShelf?.let { it.merge(shelf) } ?: shelf
                newShelf
            }.associateBy { it.id })

            // Objects and the user's list change in one copy, so every id added by this page has
            // its shelf in objects in the same new state.
            shelvesState.copy(
                objects = newObjects,
                customUserShelves = shelvesState.customUserShelves.plus(
                    user to oldList.merge(
                        new = newList,
                        offset = action.offset,
                        placeholder = "",
                        totalCount = action.totalCount
                    )
                )
            )
        }

        is ShelvesRequests.FetchLastModifiedShelves.Success -> {
            val user = action.userId
            // This follows the same flow as the custom-shelves fetch, but the ids go to
            // lastModifiedShelves, while the shelf objects share the same objects map.
            val oldList = shelvesState.lastModifiedShelves[user]

            val newList = action.shelves.map { it.id }

            val newObjects = shelvesState.objects.plus(action.shelves.map { shelf ->
                val oldShelf = shelvesState.objects[shelf.id]
                val newShelf = oldShelf?.let { it.merge(shelf) } ?: shelf
                newShelf
            }.associateBy { it.id })

            shelvesState.copy(
                objects = newObjects,
                lastModifiedShelves = shelvesState.lastModifiedShelves.plus(
                    user to oldList.merge(
                        new = newList,
                        offset = action.offset,
                        placeholder = "",
                        totalCount = action.totalCount
                    )
                )
            )
        }

        is ShelvesRequests.CreateShelf.Success -> {
            val shelf = action.shelf
            // Shadowing shelvesState makes the copy below build on the state that already holds
            // the new shelf. Reading the outer value there would drop it.
            val shelvesState = shelvesState.putShelf(shelf.id, shelf)

            val user = shelf.user.id
            // The new id is appended to the owner's custom list with the imported plus, which also
            // accepts a list that was never fetched.
            shelvesState.copy(
                customUserShelves = shelvesState.customUserShelves.plus(
                    user to shelvesState.customUserShelves[user] + shelf.id
                )
            )
        }

        is ShelvesAction.SetFormsCountForShelves -> {

            // Only each listed shelf's total count is set, and its known ids are kept. For
            // example, counts {"s1" to 5} give formIdsInShelf["s1"] its old PagedData, or an empty
            // one, with a total of eq(5). Shelves not listed stay as they were.
            val formsInShelf = shelvesState.formIdsInShelf.plus(
                    action.countsForCustomShelves.mapValues { (key, value) ->
                        val oldIds = shelvesState.formIdsInShelf[key] ?: PagedData()
                        oldIds.withTotalCount(RelativeCount.eq(value.toInt()))
                    }
                )

            // ret differs from shelvesState only in formIdsInShelf, so reading slugUserShelves
            // from it gives the same map.
            val ret =
                shelvesState.copy(
                    formIdsInShelf = formsInShelf
                )

            // With no slug counts, the user's slug shelves are left untouched.
            if (action.slugShelfCounts.isNotEmpty()) {
                val slugUserMap =
                    ret.slugUserShelves[action.id] ?: mapOf<Shelf.Slug, PagedData<String>>()
                // Slugs not listed keep their data. Listed slugs keep their ids and take the count
                // as given to withTotalCount.
                val newSlugUserMap = slugUserMap.plus(
                    action.slugShelfCounts.mapValues { (slug, totalCount) ->
                        val oldIds = slugUserMap[slug] ?: PagedData()
                        oldIds.withTotalCount(totalCount)
                    }
                )

                shelvesState.copy(
                    formIdsInShelf = formsInShelf,
                    slugUserShelves = shelvesState.slugUserShelves.plus(action.id to newSlugUserMap)
                )

            } else {
                shelvesState.copy(
                    formIdsInShelf = formsInShelf
                )
            }
        }

        is ShelvesRequests.GetShelfForms.Success -> {
            val oldForms = shelvesState.formIdsInShelf[action.shelfId]
            shelvesState.copy(
                formIdsInShelf = shelvesState.formIdsInShelf.plus(
                    action.shelfId to oldForms.merge(
                        new = action.formIds,
                        offset = action.offset,
                        placeholder = "",
                        totalCount = action.totalCount
                    )
                )
            )
        }

        is ShelvesRequests.FetchSlugShelfFormsRequest.Success -> {
            val userId = action.userId
            val oldSlugUserMap = shelvesState.slugUserShelves[userId]
            // A missing user or a missing slug both fall back to an empty PagedData, so the first
            // page starts a fresh list.
            val oldFormKeys = oldSlugUserMap
                ?.get(action.slug)
                ?: PagedData()
            val newPagedData = oldFormKeys.merge(
                new = action.formsIds,
                offset = action.offset,
                placeholder = "",
                totalCount = action.totalCount
            )

            // Only this slug is replaced in the user's map, so that user's other slugs are kept.
            val shelvesStateWithForms =
                shelvesState.copy(
                    slugUserShelves = shelvesState.slugUserShelves.plus(
                        (userId to (oldSlugUserMap ?: mapOf<Shelf.Slug, PagedData<String>>()).plus(
                            action.slug to newPagedData
                        ))
                    )
                )

            // The privacy of default shelves is only stored for the signed-in user
            val privacyValue = action.privacyValue
            // privacyForDefaultShelves is keyed by slug alone, with no user in the key. A null
            // privacyValue also leaves it unchanged.
            if (state.auth.id == userId && privacyValue != null) {
                shelvesStateWithForms.copy(
                    privacyForDefaultShelves = shelvesStateWithForms.privacyForDefaultShelves.plus(
                        action.slug to privacyValue
                    )
                )
            } else {
                shelvesStateWithForms
            }

        }

        is ShelvesRequests.AddFormToCustomShelf -> {
            val shelfId = action.shelfId
            // This return exits reduce itself with the unchanged state, so adding a form to an
            // unknown shelf is ignored.
            val shelf = shelvesState.objects[shelfId] ?: return shelvesState
            // This may be null if the shelf's forms were never loaded. The imported plus still
            // adds the form id.
            val oldList = shelvesState.formIdsInShelf[shelf.id]
            shelvesState.copy(
                formIdsInShelf = shelvesState.formIdsInShelf.plus(
                    shelf.id to oldList + action.formId
                )
            )
        }

        is ShelvesRequests.RemoveFormFromCustomShelf -> {
            val shelfId = action.shelfId
            val shelf = shelvesState.objects[shelfId] ?: return shelvesState
            // Unlike adding, removing needs an existing form list, otherwise the state is returned
            // unchanged.
            val oldList = shelvesState.formIdsInShelf[shelf.id] ?: return shelvesState
            shelvesState.copy(
                formIdsInShelf = shelvesState.formIdsInShelf.plus(
                    shelf.id to oldList - action.formId
                )
            )
        }

        is ShelvesRequests.RemoveFormFromSlugShelf -> {
            // Both the user's slug map and this slug's list must exist, or the state is returned
            // unchanged.
            val oldSlugUserMap = shelvesState.slugUserShelves[action.userId] ?: return shelvesState
            val oldFormIds = oldSlugUserMap[action.slug] ?: return shelvesState
            val newFormIds = oldFormIds - action.formId
            // The user's map was found above, so orEmpty returns it and the user's other slugs are
            // kept.
            shelvesState.copy(
                slugUserShelves = shelvesState.slugUserShelves.plus(
                    action.userId to shelvesState.slugUserShelves[action.userId].orEmpty().plus(
                        action.slug to newFormIds
                    )
                )
            )
        }

        is ShelvesRequests.RemoveFormFromAllShelves -> {
            val oldSlugUserMap = shelvesState.slugUserShelves[action.userId] ?: return shelvesState
            // Only the ALL list loses the form. The user's other slug lists and the custom shelf
            // lists keep it.
            val oldFormIds = oldSlugUserMap[Shelf.Slug.ALL] ?: return shelvesState
            val newFormIds = oldFormIds - action.formId
            shelvesState.copy(
                slugUserShelves = shelvesState.slugUserShelves.plus(
                    action.userId to shelvesState.slugUserShelves[action.userId].orEmpty().plus(
                        Shelf.Slug.ALL to newFormIds
                    )
                )
            )
        }

        is ShelvesRequests.UpdateShelfPrivacy -> {
            var newState = shelvesState
            // return@let leaves only this lambda, so an unknown shelf id skips the shelf update
            // while the slug update below still runs.
            action.shelfId?.let { shelfId ->
                val oldShelf = shelvesState.objects[shelfId] ?: return@let
                newState = newState.putShelf(
                    oldShelf.id,
                    oldShelf.copy(privacy = action.privacy)
                )
            }

            // The action may carry a shelf id, a slug, both or neither. With neither, the state
            // comes back unchanged.
            action.slug?.let { slug ->
                newState = newState.copy(
                    privacyForDefaultShelves = newState.privacyForDefaultShelves.plus(
                        slug to action.privacy
                    )
                )
            }
            newState
        }

        is ShelvesRequests.UpdateShelfName -> {
            val shelfId = action.shelfId
            val oldShelf = shelvesState.objects[shelfId] ?: return shelvesState
            shelvesState.putShelf(
                oldShelf.id,
                oldShelf.copy(title = action.name)
            )
        }

        is ShelvesAction.SetShelfFilter -> {
            // A new sorting key replaces any earlier key for the same shelf id.
            shelvesState.copy(
                sortingShelfParams = shelvesState.sortingShelfParams.plus(
                    action.shelfId to action.sortingKey
                )
            )
        }

        is AuthActions.SetAuth -> {
            // An auth change clears cached shelves, lists and default-shelf privacy.
            // lastModifiedShelves and sortingShelfParams are not reset here.
            shelvesState.copy(
                objects = mapOf(),
                slugUserShelves = mapOf(),
                privacyForDefaultShelves = mapOf(),
                customUserShelves = mapOf(),
                formIdsInShelf = mapOf()
            )
        }

        else -> shelvesState
    }
}


// Stores the shelf under the given id, merged with the shelf already stored there
private fun ShelvesState.putShelf(
    id: String,
    newShelf: Shelf
): ShelvesState {
    val oldShelf = objects[id]
    // The new shelf is the receiver and the stored one the argument. With nothing stored, the new
    // shelf is kept as is.
    val newShelf = oldShelf?.let { newShelf.merge(it) } ?: newShelf
    // Only objects changes. Id lists that reference this shelf are not touched.
    return copy(
        objects = objects.plus(
            id to (newShelf)
        ),
    )
}
}
