/*
 * Computes the next QuotesState from app actions. The state holds, for each context, quotes
 * indexed both by id and by QuoteRef, together with counts and id lists for annotations and
 * highlights. reduce dispatches on the action type. Queued OfflineActions.Enqueue actions show
 * their change at once, before the request runs, while update and success actions merge in server
 * data. Quote writes go through mergeQuotes or updateQuote so the id map and the ref map stay in
 * step, and the annotation, reaction and highlight helpers build on those. Every branch builds a
 * new state with copy and copyNs rather than altering the old one.
 */
package app.flux.reducers

import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AnnotationsActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.QuotesActions
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.QuotesState
import com.garvira.android.models.Highlight
import com.garvira.android.models.PostedAnnotation
import com.garvira.android.models.PostingContext
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.TextContent
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserHighlight
import com.garvira.android.network.models.Model
import kotlin.math.max
import org.rekotlin.Action

/**
 * Stateless holder of the reducer and its helpers; it keeps no fields, so each call depends only
 * on its arguments.
 */
object QuotesReducer {
/**
 * Reads only state.quotes and, for some branches, state.auth.id. Any action not matched below
 * returns the current quotes state unchanged, so every action can be passed through safely.
 */
fun reduce(
    action: Action,
    state: AppState
): QuotesState {
    val quotesState = state.quotes
    return when (action) {
        is QuotesActions.UpdateQuotes -> {
            // Fetched quotes are matched against stored ones by id, or by a ref built from the
            // action's formId and segmentationId; see mergeQuotes for the order of those lookups.
            mergeQuotes(
                newState = quotesState,
                quotes = action.quotes,
                readingContext = action.readingContext,
                actionFormId = action.formId,
                segmentationId = action.segmentationId
            )
        }

        is QuotesActions.UpdateAnnotationCounts -> quotesState.copyNs(
            action.readingContext,
            quotesState.ns(action.readingContext).copy(
                annotationCountsById =
                quotesState.ns(action.readingContext).annotationCountsById +
                        action.annotationCountMap
            )
        )

        is QuotesActions.UpdateAnnotationsForQuote -> quotesState.copyNs(
            action.readingContext,
            quotesState.ns(action.readingContext).copy(
                annotationsForQuote =
                quotesState.ns(action.readingContext).annotationsForQuote +
                        (action.quoteId to
                                overwriteWithPadding(
                                    quotesState
                                        .ns(action.readingContext)
                                        .annotationsForQuote
                                    [action.quoteId],
                                    action.annotationsIds,
                                    action.offset,
                                    ""
                                ))
            )
        ).let {
            // The new page of ids is merged first. When the action also carries totalCount, that
            // figure replaces the stored annotation count for the quote; otherwise the count stays
            // as it was.
            if (action.totalCount != null) {
                it.copyNs(
                    action.readingContext,
                    it.ns(action.readingContext).copy(
                        annotationCountsById = it
                            .ns(action.readingContext)
                            .annotationCountsById +
                                (action.quoteId to action.totalCount)
                    )
                )
            } else it
        }

        is QuotesActions.UpdateHighlightCounts -> quotesState.copyNs(
            action.readingContext,
            quotesState.ns(action.readingContext).copy(
                highlightCountsById =
                quotesState.ns(action.readingContext).highlightCountsById +
                        action.highlightCountMap
            )
        )

        is QuotesActions.UpdateHighlightsForQuote -> quotesState.copyNs(
            action.readingContext,
            quotesState.ns(action.readingContext).copy(
                highlightCountsById =
                quotesState.ns(action.readingContext).highlightCountsById +
                        (action.quoteId to action.highlights.size),
                highlightsForQuote =
                quotesState.ns(action.readingContext).highlightsForQuote +
                        (action.quoteId to action.highlights)
            )
        )

        is QuotesActions.SetBackgrounds -> quotesState.copy(
            backgrounds = action
                .backgrounds
                ?.toList() ?: emptyList()
        )

        is OfflineActions.Enqueue -> when (action.actionParams) {
            is QuotesRequests.BaseHighlightUpdateRequest.Params.Put -> {
                // Shows a queued color change before the request runs. The quote is looked up by
                // ref in the posting context's namespace, or a fresh Quote is built from the ref,
                // so a quote never loaded before can still show the color.
                val postingContext =
                    action.actionParams.operation.postingContext
                val originalQuote =
                    quotesState.ns(postingContext).quotesByRef[action.actionParams.quoteRef] ?: Quote(action.actionParams.quoteRef)
                val originalHighlight =
                    originalQuote.me ?: Highlight()
                // A quote without a server id is keyed by the request's localId.
                // applyHighlightOperation later looks up quotesById under that same localId to
                // find it.
                val quoteId =
                    originalQuote.id ?: action.actionParams.localId
                val pendingHighlight =
                    originalHighlight.copy(colorName = action.actionParams.color.colorName)
                val pendingQuote =
                    originalQuote.copy(
                        id = quoteId,
                        text = originalQuote.text ?: action.actionParams.quoteRef.text,
                        me = pendingHighlight
                    )
                // With no signed-in user id, no UserHighlight is built, and the empty map below
                // leaves highlightsForQuote untouched.
                val pendingUserHighlight =
                    state.auth.id?.let {
                        UserHighlight(
                            it,
                            action.actionParams.color.colorName
                        )
                    }
                // When a user id exists, the list stored for quoteId is replaced by a single entry
                // holding this user's color.
                val highlightsForQuoteUpdate =
                    pendingUserHighlight?.let { mapOf(quoteId to listOf(it)) } ?: emptyMap()
                quotesState.copyNs(
                    postingContext,
                    quotesState.ns(postingContext).copy(
                        quotesById =
                        quotesState.ns(postingContext).quotesById.toMutableMap().apply {
                            // Only a quote with an id is written to quotesById; quotesByRef is
                            // updated in every case, so a lookup by ref sees the pending color.
                            pendingQuote.id?.let { put(it, pendingQuote) }
                        },
                        quotesByRef =
                        quotesState.ns(postingContext).quotesByRef +
                                (action.actionParams.quoteRef to pendingQuote),
                        highlightsForQuote =
                        quotesState.ns(postingContext).highlightsForQuote +
                                highlightsForQuoteUpdate
                    )
                )
            }
            is QuotesRequests.BaseHighlightUpdateRequest.Params.Remove -> {
                // Clearing a color keeps the Highlight object but nulls its colorName; a quote
                // with no highlight stays without one. Unlike Put, neither counts nor
                // highlightsForQuote change here.
                val postingContext =
                    action.actionParams.operation.postingContext
                val originalQuote =
                    quotesState.ns(postingContext).quotesByRef[action.actionParams.quoteRef] ?: Quote(action.actionParams.quoteRef)
                val pendingQuote =
                    originalQuote.copy(me = originalQuote.me?.copy(colorName = null))
                quotesState.copyNs(
                    postingContext,
                    quotesState.ns(postingContext).copy(
                        quotesById =
                        quotesState.ns(postingContext).quotesById.toMutableMap().apply {
                            // A quote known only by ref has no id here, so it is updated through
                            // quotesByRef alone.
                            pendingQuote.id?.let { put(it, pendingQuote) }
                        },
                        quotesByRef =
                        quotesState.ns(postingContext).quotesByRef +
                                (action.actionParams.quoteRef to pendingQuote)
                    )
                )
            }
            is AnnotationsRequests.Post.Params -> {
                // A queued annotation appears at once as a text PostedAnnotation whose id is
                // localId. Passing null as the last argument makes addAnnotation count it as new
                // rather than as a replacement.
                val postingContext =
                    action.actionParams.postingContext
                // Falls back to localId when the quote has no server id yet, so the annotation is
                // filed under the same key the pending quote uses.
                val quoteId =
                    action.actionParams.quoteId ?: action.actionParams.localId
                val quoteRef =
                    action.actionParams.quoteRef
                val annotation =
                    PostedAnnotation(action.actionParams.localId, UserContent.Text(listOf(
                        TextContent(action.actionParams.text)
                    )))
                addAnnotation(quotesState, postingContext, quoteId, quoteRef, annotation, null)
            }
            is BookmarksRequests.FetchQuoteAndPost.Params -> action
                .actionParams
                .readingContext
                ?.asHighlightPostingContext
                ?.let {
                    // A queued bookmark merges in a quote marked bookmarked, with localId as its
                    // id. When the reading context is null or yields no highlight posting context,
                    // the state is unchanged. The posting context only guards this step; the merge
                    // goes into the reading context's namespace.
                    mergeQuotes(
                        newState = quotesState,
                        quotes = listOf(
                            Quote(
                                action.actionParams.localId,
                                action.actionParams.quoteRef,
                                Highlight(bookmarked = true)
                            )
                        ),
                        readingContext = action.actionParams.readingContext,
                        actionFormId = action.actionParams.quoteRef.formId,
                        segmentationId = action.actionParams.quoteRef.segmentationId
                    )
                } ?: quotesState
            is QuotesRequests.PutQuoteHighlight.Params -> {
                // Without a signed-in user no highlight can be attributed, so this returns from
                // reduce with the quotes state unchanged.
                val haveAuth =
                    state.auth.id ?: return quotesState
                applyHighlightOperation(
                    quotesState,
                    haveAuth,
                    action
                        .actionParams
                        .quoteId,
                    action
                        .actionParams
                        .operation,
                    action
                        .actionParams
                        .localId
                )
            }
            is ReactionsRequests.Params.Post -> addReaction(action.actionParams, quotesState)
            is ReactionsRequests.Params.Delete -> removeReaction(action.actionParams, quotesState)
            is QuotesRequests.FetchByRefAddReactionRequest.Params -> {
                // A reaction to a quote known by ref: the character is appended to the user's
                // reactions, a Highlight is created if the quote had none, and the quote is merged
                // under localId.
                val quoteRef = action.actionParams.quoteRef
                val character = action.actionParams.character
                val postingContext = action.actionParams.postingContext
                val quote =
                    quotesState.ns(postingContext).quotesByRef[quoteRef] ?: Quote(quoteRef)
                val pendingHighlight =
                    quote.me ?: Highlight()
                val pendingQuote =
                    quote.copy(
                        id = action.actionParams.localId,
                        text = quoteRef.text,
                        me = pendingHighlight.copy(
                            reactions = pendingHighlight.reactions?.toMutableList()?.apply {
                                add(character)
                            } ?: mutableListOf(character)
                        )
                    )
                // Passing text = quoteRef.text makes mergeQuotes give the ref the request's text
                // rather than the quote's own; the namespace is the reading context derived from
                // the posting context.
                mergeQuotes(
                    newState = quotesState,
                    quotes = listOf(pendingQuote),
                    readingContext = postingContext.asReadingContext,
                    actionFormId = quoteRef.formId,
                    segmentationId = quoteRef.segmentationId,
                    text = quoteRef.text
                )
            }
            else -> quotesState
        }

        is AnnotationsActions.PostAnnotation -> addAnnotation(
            state = quotesState,
            postingContext = action.postingContext,
            quoteId = action.quoteId,
            quoteRef = null,
            annotation = action.annotation,
            localId = action.localId
        )

        is AnnotationsRequests.DeleteAnnotation -> {
            // The action carries no context, so the deletion applies to every namespace. In each,
            // the count drops by one with a floor of zero: 3 becomes 2, a missing count becomes 0
            // (1 - 1), and 0 stays 0 through max.
            quotesState.copy(
                namespaces = quotesState.namespaces.mapValues {
                    val newState =
                        it.value.copy(
                            annotationCountsById =
                            it.value.annotationCountsById +
                                    (action.quoteId to
                                            max(
                                                0,
                                                (it.value.annotationCountsById
                                                [action.quoteId] ?: 1) - 1
                                            ))
                        )
                    // The id is removed only where a list already exists; no empty list is created
                    // for a quote that had none.
                    newState.copy(annotationsForQuote =
                    newState
                        .annotationsForQuote[action.quoteId]
                        ?.let {
                            newState.annotationsForQuote + (action.quoteId to (it - action.annotationId))
                        } ?: newState.annotationsForQuote)
                        .let { withAnnotations ->
                            newState.quotesById[action.quoteId]?.let { quote ->
                                val newQuote = quote.let {
                                    // The quote's own highlight also loses the annotation id; a
                                    // quote with no highlight is written back unchanged.
                                    it.copy(me = it.me?.let { highlight ->
                                        highlight.copy(
                                            annotationsIds = highlight.annotationsIds?.minus(action.annotationId)
                                        )
                                    })
                                }
                                val result = withAnnotations.copy(
                                    quotesById = newState.quotesById +
                                            (action.quoteId to newQuote)
                                )
                                // A ref is rebuilt from formId, segmentationId, sentenceId and
                                // text, and quotesByRef is rewritten only if that ref is already a
                                // key. A quote without a formId, or one never indexed by ref,
                                // changes only in quotesById.
                                return@let newQuote.formId?.let { formId ->
                                    QuoteRef(formId, newQuote.segmentationId, newQuote.sentenceId).apply {
                                        text = newQuote.text
                                    }
                                }
                                    ?.takeIf { newState.quotesByRef.containsKey(it) }
                                    ?.let { ref ->
                                        result.copy(quotesByRef = newState.quotesByRef + (ref to newQuote))
                                    } ?: result
                            } ?: withAnnotations
                        }
                }
            )
        }

        is BookmarksRequests.Post.Success -> {
            // Merges the server's bookmarked quote into the reading context of the original
            // request, using the request's quoteRef for the form and segmentation ids.
            val newState =
                mergeQuotes(
                    newState = quotesState,
                    quotes = listOf(action.quote),
                    readingContext = action.params.readingContext,
                    actionFormId = action.params.quoteRef.formId,
                    segmentationId = action.params.quoteRef.segmentationId
                )
            newState
        }

        is AuthActions.SetAuth -> state.quotes.copy(
            namespaces = emptyMap(),
            backgrounds = emptyList()
        )

        else -> quotesState
    }
}

/**
 * Only Model.QUOTES is handled. Other models, an id missing from quotesById, or a quote with no
 * highlight or no reaction list all leave the state unchanged. remove drops only the first equal
 * character, so if the list held it twice, one copy stays.
 */
private fun removeReaction(
    params: ReactionsRequests.Params.Delete,
    state: QuotesState
): QuotesState =
    when (params.model) {
        Model.QUOTES -> state.ns(params.postingContext).quotesById[params.modelId]
            ?.let { quote ->
                quote.me
                    ?.let { oldHighlight ->
                        oldHighlight.reactions?.let { reactions ->
                            val highlight = oldHighlight.copy(reactions = reactions.toMutableList()
                                .apply { remove(params.character) })
                            // updateQuote rewrites both the id entry and the ref entry whose
                            // stored quote carries this id.
                            updateQuote(
                                params.modelId,
                                quote.copy(me = highlight),
                                params.postingContext,
                                state
                            )
                        }
                    } ?: state
            } ?: state
        else -> state
    }

/**
 * The quote must already be in quotesById of the posting context's namespace; an unknown model id
 * or a model other than QUOTES leaves the state unchanged.
 */
private fun addReaction(
    params: ReactionsRequests.Params.Post,
    state: QuotesState
): QuotesState =
    when (params.model) {
        Model.QUOTES -> state.ns(params.postingContext).quotesById[params.modelId]
            ?.let { quote ->
                // A reaction the user already left is not added twice.
                quote.takeIf {
                    // The != true test also lets through a quote with no highlight or a null
                    // reaction list, since the whole chain then yields null.
                    quote.me?.reactions?.contains(params.character) != true
                }?.let {
                    // With no highlight yet, a fresh Highlight carrying only this reaction is
                    // made; otherwise the character is appended to the existing list.
                    val highlight = quote.me?.copy(reactions =
                    quote.me?.reactions.orEmpty() + params.character)
                        ?: Highlight(reactions = listOf(params.character))
                    updateQuote(
                        params.modelId,
                        quote.copy(me = highlight),
                        params.postingContext,
                        state
                    )
                }
            } ?: state
        else -> state
    }

/**
 * Keeps the two indexes aligned. The quote replaces quotesById[quoteId], and the first ref key
 * whose stored quote has this id is pointed at the new quote. If no ref maps to the id, only the
 * id map changes. If several do, only the first in map iteration order is updated.
 */
private fun updateQuote(
    quoteId: String,
    quote: Quote,
    postingContext: PostingContext?,
    state: QuotesState
): QuotesState {
    val quotesByRefById = state.ns(postingContext).quotesByRef.filter { it.value.id == quoteId }
    val quoteRef = quotesByRefById.keys.firstOrNull()
    return state.copyNs(
        postingContext,
        state.ns(postingContext).copy(
            quotesById = state.ns(postingContext).quotesById + (quoteId to quote),
            quotesByRef = state.ns(postingContext).quotesByRef.toMutableMap()
                .apply {
                    quoteRef?.let { put(it, quote) }
                }
        )
    )
}

/**
 * Adds annotation.id in up to three places in one namespace: the count, the quote's own highlight
 * id list and annotationsForQuote. It also links the ref when one is given. A non-null localId
 * marks the replacement of an earlier pending entry: the count is not raised, and localId is
 * removed from the lists before the new id goes in.
 */
private fun addAnnotation(
    state: QuotesState,
    postingContext: PostingContext,
    quoteId: String,
    quoteRef: QuoteRef?,
    annotation: PostedAnnotation,
    localId: String?
): QuotesState {
    // Working value that is reassigned below, so later steps read the quote already updated by
    // updateQuote.
    var newState = state.copy()
    // A pending annotation that replaces its local copy is already counted.
    val newCountsById =
        newState.ns(postingContext).annotationCountsById.toMutableMap().apply {
            // Example: a count of 2 with localId null becomes 3; with a localId it stays 2. A
            // quote with no count starts from 0.
            if (localId == null) {
                put(quoteId, (newState.ns(postingContext).annotationCountsById[quoteId] ?: 0) + 1)
            }
        }
    // Only a quote already in quotesById gets the id on its highlight, creating a Highlight if
    // needed; otherwise only the lists, counts and ref are written at the end.
    newState.ns(postingContext).quotesById[quoteId]?.let { existing ->
        val newIds = (existing.me?.annotationsIds?.toMutableList() ?: mutableListOf())
            .apply {
                // The new id is appended at the end of the highlight's list; when localId is null,
                // or not in the list, nothing is removed first.
                remove(localId)
                add(annotation.id)
            }
        val newHighlight =
            existing.me?.copy(annotationsIds = newIds) ?: Highlight(annotationsIds = newIds)
        val updatedState =
            updateQuote(quoteId, existing.copy(me = newHighlight), postingContext, newState)
        newState = updatedState.copyNs(
            postingContext,
            updatedState.ns(postingContext).copy(annotationCountsById = newCountsById)
        )
    }
    val newCurrentAnnotationsIds =
        (newState.ns(postingContext).annotationsForQuote[quoteId]?.toMutableList() ?: mutableListOf())
            .apply {
                remove(localId)
                // In annotationsForQuote the new id goes to the front, so that list reads newest
                // first, unlike the highlight's own list.
                add(0, annotation.id)
            }
    val newLinked =
        quoteRef?.let { newState.ns(postingContext).quotesByRef + (it to (newState.ns(postingContext).quotesByRef[it]?.copy(id = quoteId) ?: Quote(quoteId, it))) }
    val newAnnos =
        newState.ns(postingContext).annotationsForQuote.toMutableMap().apply {
            put(quoteId, newCurrentAnnotationsIds)
        }
    // newCountsById is written again here because the copyNs inside the block above runs only when
    // the quote exists.
    return newState.copyNs(
        postingContext,
        newState.ns(postingContext).copy(
            quotesByRef = newLinked ?: newState.ns(postingContext).quotesByRef,
            annotationCountsById = newCountsById,
            annotationsForQuote = newAnnos
        )
    )
}

/**
 * Applies a highlight color change for userId in the operation's posting context. The quote is
 * looked up first under quoteId, then under localId, where the Enqueue Put branch stores a quote
 * that has no server id. If no quote is found, or the operation is neither PutColor nor
 * RemoveColor, the state is unchanged.
 */
private fun applyHighlightOperation(
    newState: QuotesState,
    userId: String,
    quoteId: String,
    operation: QuotesRequests.HighlightOperation,
    localId: String
): QuotesState =
    newState.let { state ->
        val offlineNotUpdatedQuoteToHighlight =
            state.ns(operation.postingContext).quotesById[quoteId]
                ?: state.ns(operation.postingContext).quotesById[localId]
        // The found quote's id keys the stored count and highlight list read below, while the
        // results are written under quoteId.
        val offlineNotUpdatedQuoteToHighlightId =
            offlineNotUpdatedQuoteToHighlight?.id

        // Both PutColor paths create a Highlight when the quote has none and set its colorName.
        // They differ only in whether the quote's id becomes quoteId and which id the new
        // Highlight receives. RemoveColor nulls the color and leaves a missing highlight missing.
        when (operation) {
            is QuotesRequests.HighlightOperation.PutColor ->
                // A quote still under its local id takes the id it got from the server.
                if (offlineNotUpdatedQuoteToHighlightId != null &&
                    AuthorFormatter.isValid(offlineNotUpdatedQuoteToHighlightId)
                )
                    (offlineNotUpdatedQuoteToHighlight?.copy(
                        id = quoteId,
                        me = (offlineNotUpdatedQuoteToHighlight.me ?: Highlight(quoteId = quoteId))
                            .copy(colorName = operation.color.colorName)
                    ))
                else
                    (offlineNotUpdatedQuoteToHighlight?.copy(
                        me = (offlineNotUpdatedQuoteToHighlight.me
                            ?: Highlight(quoteId = offlineNotUpdatedQuoteToHighlightId))
                            .copy(colorName = operation.color.colorName)
                    ))
            is QuotesRequests.HighlightOperation.RemoveColor ->
                (offlineNotUpdatedQuoteToHighlight?.copy(me = offlineNotUpdatedQuoteToHighlight.me?.copy(
                    colorName = null
                )))
            else -> null
        }?.let { updatedQuote ->
            val highlightCountsById = state.ns(operation.postingContext).highlightCountsById[
                offlineNotUpdatedQuoteToHighlight?.id]
            // Working copy of the per-user highlight list, read under the found quote's id; if
            // there is none, it starts empty.
            val currentHighlights = state.ns(operation.postingContext).highlightsForQuote[
                offlineNotUpdatedQuoteToHighlight?.id]
                ?.toMutableList()
                ?: mutableListOf()
            // Each user has at most one entry. PutColor removes the user's old entry and appends
            // the new one, so changing a color moves the user to the end of the list.
            val oldHighlightFromUser = currentHighlights.firstOrNull { it.userId == userId }
            val isAdd = operation is QuotesRequests.HighlightOperation.PutColor
            if (operation is QuotesRequests.HighlightOperation.PutColor) {
                operation.color?.colorName
                    ?.let {
                        val newHighlight = UserHighlight(userId, it)
                        if (oldHighlightFromUser != null) {
                            currentHighlights.remove(oldHighlightFromUser)
                        }
                        currentHighlights.add(newHighlight)
                    }
            }
            val isRemove = operation is QuotesRequests.HighlightOperation.RemoveColor
            // Drops the user's entry; when the user had none, nothing is removed.
            if (isRemove) {
                currentHighlights.remove(oldHighlightFromUser)
            }

            // Entries stored under localId are dropped, so once the server id is known the
            // highlight list lives only under quoteId.
            val allHighlights =
                state.ns(operation.postingContext).highlightsForQuote.filterKeys { it != localId }
            val newNs =
                state.ns(operation.postingContext).copy(
                    quotesById =
                    state.ns(operation.postingContext).quotesById +
                            (quoteId to updatedQuote),
                    highlightCountsById =
                    when {
                        isAdd -> {
                            // Only a quote that had no color yet adds to the count.
                            if (offlineNotUpdatedQuoteToHighlight?.me?.color == null)
                                // Example: a stored count of 4 under the found id becomes 5 under
                                // quoteId; a missing count gives 1.
                                state.ns(operation.postingContext).highlightCountsById +
                                        (quoteId to (highlightCountsById ?: 0) + 1)
                            else
                                state.ns(operation.postingContext).highlightCountsById
                        }
                        // A missing count counts as 1, so removing from it gives 0.
                        isRemove -> state.ns(operation.postingContext).highlightCountsById +
                                (quoteId to (highlightCountsById ?: 1) - 1)
                        else -> throw NoWhenBranchMatchedException()
                    },
                    highlightsForQuote =
                    allHighlights + (
                            quoteId
                                    to currentHighlights
                            )
                ).let { resultNs ->
                    if (updatedQuote.formId != null) {
                        // The ref is rebuilt from the updated quote, and quotesByRef is rewritten
                        // only if that ref is already a key, so a quote never indexed by ref is
                        // not added to the ref map.
                        val quoteRef =
                            QuoteRef(
                                updatedQuote.formId,
                                updatedQuote.segmentationId,
                                updatedQuote.sentenceId
                            ).also {
                                it.text = updatedQuote.text
                            }
                        if (quoteRef in state.ns(operation.postingContext).quotesByRef)
                            resultNs.copy(quotesByRef =
                            state.ns(operation.postingContext).quotesByRef + (quoteRef to updatedQuote))
                        else
                            resultNs
                    } else resultNs
                }
            // Only the namespace of the operation's posting context changes; other namespaces keep
            // their values.
            state.copyNs(operation.postingContext, newNs)
        } ?: state
    }

/**
 * Merges fetched quotes into one namespace. Each quote is stored by id when it has one, and by ref
 * when a form id (its own, or actionFormId) and segmentationId are both known. Quote.merge
 * combines the incoming quote with the existing entry, which is found by id first and by ref
 * second. Lookups read the original namespace, while writes go to working copies of both maps,
 * which are written back once at the end.
 */
fun mergeQuotes(
    newState: QuotesState,
    quotes: List<Quote>,
    readingContext: ReadingContext?,
    actionFormId: String?,
    segmentationId: String?,
    text: String? = null
): QuotesState {
    val quotesById = newState.ns(readingContext).quotesById.toMutableMap()
    val quotesByRef = newState.ns(readingContext).quotesByRef.toMutableMap()
    for (quote in quotes) {
        // Example: a quote with a null formId, actionFormId F and segmentationId S gets
        // QuoteRef(F, S, sentenceId). A null segmentationId means no ref, and the quote is stored
        // by id only.
        val formId = quote.formId ?: actionFormId
        val quoteRef =
            if (formId != null && segmentationId != null)
                // An explicit text argument wins over the quote's own text for the ref.
                QuoteRef(
                    formId,
                    segmentationId,
                    quote.sentenceId
                ).apply { this.text = text ?: quote.text }
            else null

        // A stored quote matches when isValid accepts its id and its formId, sentenceId and
        // segmentationId equal the incoming quote's own values. Only the first match in iteration
        // order is taken.
        val offlineNotUpdatedQuote =
            newState.ns(readingContext).quotesById.values
                .firstOrNull {
                    AuthorFormatter.isValid(it.id) &&
                            it.formId == quote.formId &&
                            it.sentenceId == quote.sentenceId &&
                            it.segmentationId == quote.segmentationId
                }
        // An id already present in the map wins; a quote with no id, or an unknown id, falls back
        // to the ref lookup, and to null when there is no ref.
        val existingQuote =
            if (quote.id != null && newState.ns(readingContext).quotesById.containsKey(quote.id))
                newState.ns(readingContext).quotesById[quote.id]
            else if (quoteRef == null)
                null
            else
                newState.ns(readingContext).quotesByRef[quoteRef]
        offlineNotUpdatedQuote?.id?.let {
            // The fetched quote takes the place of the one created offline.
            quotesById.remove(it)
            quotesByRef.remove(quoteRef)
        }
        // existingQuote is null for a quote seen for the first time; Quote.merge receives it as
        // is.
        val mergedQuote = Quote.merge(existingQuote, quote)
        // A quote with no id is kept only under its ref; one with neither an id nor a ref is
        // written to neither map.
        quote.id?.let { quotesById[it] = mergedQuote }
        if (quoteRef != null) {
            quotesByRef[quoteRef] = mergedQuote
        }
    }
    return newState.copyNs(
        readingContext,
        newState.ns(readingContext).copy(
            quotesById = quotesById,
            quotesByRef = quotesByRef
        )
    )
}
}
