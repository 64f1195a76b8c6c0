/*
 * Reduces the forms slice of the app state. reduce reads state.forms, matches the action and
 * returns a new FormsState built with copy, leaving the input maps untouched. Most entries are
 * keyed by form id: form objects, download states, readers and counts, reading contexts and
 * recommendations. Writes to form objects mostly go through putForm. Any action not matched
 * returns the slice unchanged.
 */
package app.flux.reducers

import org.rekotlin.Action
import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.FormDownloadState
import com.garvira.android.flux.states.FormsState
import com.garvira.android.models.Form
import com.garvira.android.models.FormCan
import com.garvira.android.models.FormLicence
import com.garvira.android.models.LibraryItem

object FormsReducer {
/**
 * Takes the whole AppState rather than FormsState only because the slug-shelf case compares
 * against state.auth.id. Each "?: return forms" below exits reduce itself, so an action for an
 * unknown form id is ignored.
 */
fun reduce(action: Action, state: AppState): FormsState {
    val forms = state.forms
    return when (action) {
        is FormsActions.RefreshDownloadStates.Success -> {
            forms.copy(
                downloadStates = action.downloadStates
            )
        }
        is SegmentationsRequests.DownloadBook -> {
            // Starting a book download replaces any existing entry with a fresh FormDownloadState,
            // dropping recorded assets; FetchAsset and FetchAllAssets instead keep an existing
            // entry.
            forms.copy(
                downloadStates = forms.downloadStates.plus(action.formId to FormDownloadState())
            )
        }
        is FormsActions.UpdateFormDownloadState -> {
            // Records one downloaded asset, creating the form's state if absent. Asset ids are
            // held in a set per segmentation, so repeats collapse, and a repeated asset id
            // overwrites its earlier size. Example: assets {s1:{a1}} plus segmentation s1, asset
            // a2, size 500 gives {s1:{a1,a2}}, and the sizes map gains a2 to 500.
            forms.copy(
                downloadStates = forms.downloadStates.plus(
                    action.formId to (forms.downloadStates[action.formId]
                        ?: FormDownloadState()).run {
                        copy(
                            assets = this.assets.plus(
                                action.segmentationId to (
                                        this.assets[action.segmentationId] ?: emptySet()
                                                ).plus(action.assetId)
                            ),
                            assetSizesInBytes = this.assetSizesInBytes.plus(
                                action.assetId to action.sizeInBytes
                            )
                        )
                    }
                )
            )
        }
        is FormsActions.ClearFormDownloadState -> {
            // Removing an absent key leaves the map as it was.
            forms.copy(
                downloadStates = (forms.downloadStates - action.formId)
            )
        }
        is FormsRequests.Fetch.Success -> {
            val form = action.form
            putForm(form.id, form, forms)
        }
        is FormsActions.ClearForm -> {
            // Drops the form, its readers and its download state; readersCount, readingContexts
            // and recommendations for the id are kept.
            forms.copy(
                objects = (forms.objects - action.formId),
                readers = (forms.readers - action.formId),
                downloadStates = (forms.downloadStates - action.formId)
            )
        }
        is FormsActions.DeleteFormAssets -> {
            forms.copy(
                downloadStates = (forms.downloadStates - action.formId)
            )
        }
        is FormsRequests.BatchFetch.Success -> {
            // The state is threaded through each form in turn, so a later duplicate id overwrites
            // an earlier one; an empty list returns forms unchanged.
            action.forms.fold(forms) { forms, form ->
                putForm(form.id, form, forms)
            }
        }
        is FormsRequests.Update.Success -> {
            val form = forms.objects[action.formId] ?: return forms
            // A null title keeps the stored form, which is still written back unchanged.
            val formNew = action.title?.let { form.copy(title = it) } ?: form
            putForm(action.formId, formNew, forms)
        }
        is FormsRequests.FetchReaders.Success -> {
            // Merge the fetched page of readers into the known list at the given offset
            forms.copy(
                readers = (forms.readers + (action.formId to forms.readers[action.formId]
                    .overwriteWithPadding(action.readers, action.offset, ""))),
            ).let {  if (action.totalCount == null) it
            else {
                // Replaces any earlier total for this form; when totalCount is null, the previous
                // count stays.
                val readersCount: Int = action.totalCount
                it.copy(
                    readersCount = (it.readersCount + (action.formId to readersCount))
                )
            }}
        }
        is FormsRequests.FetchReadingContexts.Success -> {
            // Replaces the whole entry for the form rather than merging.
            forms.copy(
                readingContexts = (forms.readingContexts + (action.formId to action.readingContexts))
            )
        }
        is FormsRequests.FetchRecommendations.Success -> {
            // Same replace-not-merge rule as reading contexts.
            forms.copy(
                recommendations = (forms.recommendations + (action.formId to action.recommendedFormIds))
            )
        }
        is FormsRequests.Commandeer.Success -> {
            // Marks the licence active and turns off the commandeer permission; a missing can is
            // first defaulted to FormCan(). It writes the map directly, with the same result
            // putForm would give.
            val form = forms.objects[action.formId] ?: return forms
            forms.copy(
                objects = (forms.objects + (form.id to form.copy(
                    licence = FormLicence(active = true),
                    can = (form.can ?: FormCan()).copy(commandeer = false)
                )))
            )
        }
        is ReaderRequests.FetchAsset -> {
            // Only adds an empty entry when none exists, so assets already recorded for the form
            // survive.
            if (forms.downloadStates.containsKey(action.formId)) forms
            else {
                forms.copy(
                    downloadStates = (forms.downloadStates + (action.formId to FormDownloadState()))
                )
            }
        }
        is ReaderRequests.FetchAllAssets -> {
            // Same rule as FetchAsset.
            if (forms.downloadStates.containsKey(action.formId)) forms
            else {
                forms.copy(
                    downloadStates = (forms.downloadStates + (action.formId to FormDownloadState()))
                )
            }
        }
        is ShelvesRequests.FetchSlugShelfFormsRequest.Success -> {
            // Only the signed-in user's form sources are kept
            if (action.formSources == null || state.auth.id != action.userId) forms
            else {
                // Map plus: entries in action.formSources override existing ones with the same
                // key.
                forms.copy(
                    userFormSources = (forms.userFormSources + action.formSources)
                )
            }
        }
        is ShelvesRequests.AddFormToSlugShelf -> {
            // An existing library item keeps its other fields and only takes the slug's status;
            // otherwise a new LibraryItem holds just that status.
            val form = forms.objects[action.formId] ?: return forms
            putForm(
                form.id,
                form.copy(
                    libraryItem = form.libraryItem?.copy(
                        status = action.slug.libraryItemStatus,
                    )
                        ?: LibraryItem(status = action.slug.libraryItemStatus)
                ),
                forms
            )
        }
        is ShelvesRequests.AddFormToCustomShelf -> {
            val form = forms.objects[action.formId] ?: return forms
            // Copies into a new list so the stored form's list is not altered. add does not check
            // for duplicates, so adding the same shelf twice stores its id twice.
            val shelves = (form.libraryItem?.shelves?.toMutableList() ?: mutableListOf())
            shelves.add(action.shelfId)
            putForm(
                form.id,
                form.copy(
                    libraryItem =
                    form.libraryItem?.copy(shelves = shelves.toList()) ?: LibraryItem(shelves = shelves.toList())
                ),
                forms
            )
        }
        is ShelvesRequests.RemoveFormFromSlugShelf -> {
            // A form without a library item keeps a null library item.
            forms.objects[action.formId]?.let { form ->
                // Leaving a slug shelf clears the library item's status
                putForm(
                    form.id,
                    form.copy(
                        libraryItem = form.libraryItem?.copy(status = null)
                    ),
                    forms
                )
            } ?: forms
        }
        is ShelvesRequests.RemoveFormFromCustomShelf -> {
            forms.objects[action.formId]?.let { form ->
                val shelves = (form.libraryItem?.shelves?.toMutableList() ?: mutableListOf())
                // remove drops only the first occurrence of the shelf id. If the form has no
                // library item, the result is still null, because copy runs only on an existing
                // item.
                shelves.remove(action.shelfId)
                putForm(
                    form.id,
                    form.copy(
                        libraryItem = form.libraryItem?.copy(shelves = shelves)
                    ),
                    forms
                )
            } ?: forms
        }
        is AuthActions.SetAuth -> {
            // A new session starts with empty user-related form data
            forms.copy(
                objects = mapOf(),
                readers = mapOf(),
                readersCount = mapOf(),
                userFormSources = mapOf()
            )
        }
        else -> forms
    }
}

private fun putForm(id: String, newForm: Form, state: FormsState): FormsState {
    // Copies the objects map and puts the form under the given id, replacing any entry with that
    // id. Callers pass either form.id or action.formId as the key.
    return state.copy(
        objects = state.objects.toMutableMap().apply {
            put(id, newForm)
        }
    )
}
}
