/*
 * Models each thing a user can react to with an emoji character, and turns it into the store
 * actions for adding, removing or fetching reactions, plus a lookup of its current reactions in
 * AppState. Server-backed targets (Quote, Activity, Book, Author) wrap Post and Delete request
 * params in OfflineActions.Enqueue and read from state.reactions.objects. The local targets insert
 * text, update a profile field, change review reactions in state or return a fixed list. A null
 * action means the target has nothing for that operation. The companion Adapter serializes
 * subclasses through Gson and uses the stored type string to pick the class when reading back.
 */
package com.garvira.android.features.reactions

import androidx.annotation.Keep

import app.core.AppComponent
import app.core.AppConfig

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.actions.ReactionsActions.AddEmojiIntoInputFiled
import com.garvira.android.flux.requests.QuotesRequests.FetchByRefAddReactionRequest
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.flux.requests.ReactionsRequests.Params.Delete
import com.garvira.android.flux.requests.ReactionsRequests.Params.Post
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReadingContext
import com.garvira.android.network.models.Model

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

import org.rekotlin.Action

/**
 * Gson routes every ReactionTarget through the companion Adapter, which writes the concrete
 * subclass and later uses its type field to choose the class to rebuild.
 */
@JsonAdapter(ReactionTarget.Adapter::class)
@Keep
sealed class ReactionTarget(
        // serialized discriminator, read back by the Adapter
        private val type: String) {

    /**
     * Adding only inserts the character into the text input through AddEmojiIntoInputFiled; there
     * is nothing to remove, fetch or list, so those methods return null.
     */
    @Keep
    class InputFieldReaction : ReactionTarget(TYPE_INPUT_FIELD) {
        override fun buildAddReactionAction(character: String, state: AppState): Action =
                AddEmojiIntoInputFiled(character)

        override fun buildRemoveReactionAction(character: String): Action? = null

        override fun buildFetchAction(): Action? = null

        override fun getReactions(state: AppState): List<Reaction>? = null
    }

    /**
     * Adding stores the character as the signed-in user's favorite_emoji profile field; there is
     * no removal, fetch or reaction list.
     */
    @Keep
    class UserFavoriteReaction : ReactionTarget(TYPE_USER_FAVORITE_REACTION) {
        override fun buildAddReactionAction(character: String, state: AppState): Action? {
            // Without a signed-in user id there is no profile to update, so no action is built.
            val userId = state.auth.id ?: return null
            return UserRequests.UpdateProfile(userId,
                    "favorite_emoji",
                    PrivacyContainer(state.users.profiles[userId]?.let {
                        it.favoriteEmoji?.privacy
                    } ?: AppConfig.educationProduct.privacyValue, character))
        }

        override fun buildRemoveReactionAction(character: String): Action? = null

        override fun buildFetchAction(): Action? = null

        override fun getReactions(state: AppState): List<Reaction>? = null
    }

    /**
     * Review reactions live in state.reactions.reviewReactions and change through plain
     * ReactionsActions, not network requests, so nothing is fetched.
     */
    @Keep
    class BookReview : ReactionTarget(TYPE_REVIEW) {
        override fun buildAddReactionAction(character: String, state: AppState): Action? {
            return ReactionsActions.AddReviewReaction(character)
        }

        override fun buildRemoveReactionAction(character: String): Action? {
            return ReactionsActions.RemoveReviewReaction(character)
        }

        override fun buildFetchAction(): Action? {
            return null
        }

        override fun getReactions(state: AppState): List<Reaction>? {
            return state.reactions.reviewReactions
        }
    }

    /**
     * A quote is known either by a server quoteId or by a quoteRef; wherever both are set, quoteId
     * wins. The companion factories fill in the matching reading and posting contexts.
     */
    @Keep
    data class Quote(
            val quoteId: String? = null,
            val quoteRef: QuoteRef? = null,
            val readingContext: ReadingContext? = null,
            val postingContext: PostingContext? = null,
            private val sessionId: String?) : ReactionTarget(TYPE_QUOTE), AppComponent {

        override fun buildAddReactionAction(character: String, state: AppState): Action? {
            val userId = state.auth.id
            // Here the method itself dispatches a login request through the store and returns
            // null, so the caller gets no reaction action.
            if (userId == null) {
                store.dispatch(AuthActions.RequestLogin(null))
                return null
            }

            // A posting context is required for any add; without it the result is null even when
            // an id or ref is present.
            postingContext.let { pc ->
                return when {
                    pc == null -> null
                    // With a known id the reaction is queued as a Post against the QUOTES model.
                    quoteId != null ->
                        OfflineActions.Enqueue(Post(
                                model = Model.QUOTES,
                                modelId = quoteId,
                                character = character,
                                postingContext = pc))
                    // With only a ref, a request is queued that finds the quote by ref and adds
                    // the reaction to it.
                    quoteRef != null ->
                        OfflineActions.Enqueue(FetchByRefAddReactionRequest.Params(
                                quoteRef = quoteRef,
                                character = character,
                                postingContext = pc
                        ))
                    else -> null
                }
            }
        }

        /**
         * Removal needs quoteId. A quote built only from a quoteRef returns null here even after
         * state has resolved its id, because state is not passed in. The sessionId and a possibly
         * null postingContext go to the Delete params.
         */
        override fun buildRemoveReactionAction(character: String): Action? {
            quoteId?.let { quoteId ->
                return OfflineActions.Enqueue(Delete(
                        model = Model.QUOTES,
                        modelId = quoteId,
                        character = character,
                        postingContext = postingContext,
                        sessionId = sessionId))
            }
            return null
        }

        /**
         * Fetching is possible only with a quoteId; a ref-only quote yields null.
         */
        override fun buildFetchAction(): Action? =
                quoteId?.let {
                    ReactionsRequests.Fetch(
                            model = Model.QUOTES,
                            modelId = it,
                            readingContext = readingContext)
                }

        override fun getReactions(state: AppState): List<Reaction>? {
            // With an id, from quoteId or resolved through the ref, the answer comes only from
            // state.reactions.objects. If that map has no entry, null is returned without falling
            // back to the ref path below.
            getFetchedQuoteId(state)?.let {
                return state.reactions.objects[it]
            }
            quoteRef?.let {
                // Reactions are rebuilt from the current user's own characters on the quote found
                // by ref, each credited only to that user. Example: me.reactions ["a","b"] with
                // user u1 gives two Reactions, each with users [u1]. With no current user, users
                // is empty.
                val userIds = state.currentUser?.id?.let { listOf(it) } ?: listOf()
                return state.quotes.ns(readingContext).quotesByRef[it]?.me?.reactions?.map {
                    Reaction(character = it, users = userIds)
                }
            }
            return null
        }

        /**
         * Resolves the server id, preferring quoteId, else the id that the quote found under
         * quoteRef has in the quotes namespace for readingContext.
         */
        private fun getFetchedQuoteId(state: AppState): String? {
            return quoteId
                    ?: quoteRef?.let {
                        state.quotes.ns(readingContext).quotesByRef[it]?.id
                    }
        }

        override val analyticsName: String
            get() = "Quote"

        companion object {
            /**
             * The posting context comes from the reading context; a null context leaves
             * postingContext null, so buildAddReactionAction on the result returns null.
             */
            fun ofQuoteId(quoteId: String, context: ReadingContext?, sessionId: String?): Quote {
                return Quote(quoteId = quoteId, postingContext = context?.asHighlightPostingContext,
                        readingContext = context, sessionId = sessionId)
            }

            /**
             * The reading context is derived from the posting context, so fetch lookups and posts
             * use the same namespace.
             */
            fun ofPostingContext(quoteRef: QuoteRef, postingContext: PostingContext, sessionId: String?): Quote {
                return Quote(quoteRef = quoteRef, postingContext = postingContext,
                        readingContext = postingContext.asReadingContext,
                        sessionId = sessionId)
            }
        }

    }

    /**
     * Posts and deletes reactions on an activity by id with no posting context or session id; its
     * reactions are read by activityId from state.reactions.objects.
     */
    @Keep
    data class Activity(val activityId: String) : ReactionTarget(TYPE_ACTIVITY) {
        override fun buildAddReactionAction(character: String, state: AppState): Action? {
            return OfflineActions.Enqueue(Post(
                    model = Model.ACTIVITY,
                    modelId = activityId,
                    character = character,
                    postingContext = null))
        }

        override fun buildRemoveReactionAction(character: String): Action? {
            return OfflineActions.Enqueue(Delete(
                    model = Model.ACTIVITY,
                    modelId = activityId,
                    character = character,
                    postingContext = null,
                    sessionId = null))
        }

        override fun buildFetchAction(): Action? =
                ReactionsRequests.Fetch(Model.ACTIVITY, activityId, null)

        /**
         * state.reactions.objects is shared by Quote, Activity, Book and Author, keyed by the bare
         * id string without the model.
         */
        override fun getReactions(state: AppState): List<Reaction>? =
                state.reactions.objects[activityId]

        override val analyticsName: String
            get() = "Activity"

    }

    /**
     * Same request pattern as Activity, using Model.BOOKS and bookId.
     */
    @Keep
    data class Book(val bookId: String) : ReactionTarget(TYPE_BOOK) {
        override fun buildAddReactionAction(character: String, state: AppState): Action? {
            return OfflineActions.Enqueue(Post(
                    model = Model.BOOKS,
                    modelId = bookId,
                    character = character,
                    postingContext = null))
        }

        override fun buildRemoveReactionAction(character: String): Action? {
            return OfflineActions.Enqueue(Delete(
                    model = Model.BOOKS,
                    modelId = bookId,
                    character = character,
                    postingContext = null,
                    sessionId = null))
        }

        override fun buildFetchAction(): Action? =
                ReactionsRequests.Fetch(Model.BOOKS, bookId, null)

        override fun getReactions(state: AppState): List<Reaction>? =
                state.reactions.objects[bookId]

        override val analyticsName: String
            get() = "Book"
    }

    /**
     * Same request pattern as Activity, using Model.AUTHORS and authorId.
     */
    @Keep
    data class Author(val authorId: String) : ReactionTarget(TYPE_AUTHOR) {
        override fun buildAddReactionAction(character: String, state: AppState): Action? {
            return OfflineActions.Enqueue(Post(
                    model = Model.AUTHORS,
                    modelId = authorId,
                    character = character,
                    postingContext = null))
        }

        override fun buildRemoveReactionAction(character: String): Action? {
            return OfflineActions.Enqueue(Delete(
                    model = Model.AUTHORS,
                    modelId = authorId,
                    character = character,
                    postingContext = null,
                    sessionId = null))
        }

        override fun buildFetchAction(): Action? =
                ReactionsRequests.Fetch(Model.AUTHORS, authorId, null)

        override fun getReactions(state: AppState): List<Reaction>? =
                state.reactions.objects[authorId]

        override val analyticsName: String
            get() = "Author"
    }


    /**
     * Wraps a fixed list handed in by the caller; it is read-only, so every action builder returns
     * null. The Adapter writes it as JSON null, though read can still decode it.
     */
    @Keep
    data class ReactionList(val reactions: List<Reaction>) : ReactionTarget(TYPE_REACTION_LIST) {
        override fun buildAddReactionAction(character: String, state: AppState): Action? {
            return null
        }

        override fun buildRemoveReactionAction(character: String): Action? {
            return null
        }

        override fun buildFetchAction(): Action? {
            return null
        }

        override fun getReactions(state: AppState): List<Reaction>? {
            return reactions
        }

        override val analyticsName: String
            get() = "ReactionList"
    }

    /**
     * InputFieldReaction, UserFavoriteReaction and BookReview do not override this, so they report
     * null.
     */
    open val analyticsName: String? = null

    /**
     * A subclass must provide all four; returning null from a builder means no action for that
     * operation.
     */
    abstract fun buildAddReactionAction(character: String, state: AppState): Action?
    abstract fun buildRemoveReactionAction(character: String): Action?
    abstract fun buildFetchAction(): Action?
    abstract fun getReactions(state: AppState): List<Reaction>?

    companion object Adapter : TypeAdapter<ReactionTarget>() {
        // These strings are stored in serialized JSON, so changing one stops earlier output from
        // being read back as that subclass.
        private const val TYPE_REACTION_LIST = "reactionList"
        private const val TYPE_ACTIVITY = "activity"
        private const val TYPE_AUTHOR = "author"
        private const val TYPE_BOOK = "book"
        private const val TYPE_QUOTE = "quote"
        private const val TYPE_USER_FAVORITE_REACTION = "userFavoriteReaction"
        private const val TYPE_REVIEW = "review"
        private const val TYPE_INPUT_FIELD = "inputField"

        override fun write(writer: JsonWriter, value: ReactionTarget?) {
            if (value == null) {
                writer.nullValue()
                return
            }

            // The subclass is handed to a separate plain Gson, which writes its fields, including
            // the inherited type discriminator.
            val wrappedAdapter = Gson()
            // The when over the sealed class must be exhaustive, so a new subclass will not
            // compile until it is given a branch here.
            val adapter: Class<out ReactionTarget?>? = when (value) {
                // reaction lists are not written
                is ReactionList -> null
                is Activity -> Activity::class.java
                is Author -> Author::class.java
                is Book -> Book::class.java
                is Quote -> Quote::class.java
                is UserFavoriteReaction -> UserFavoriteReaction::class.java
                is BookReview -> BookReview::class.java
                is InputFieldReaction -> InputFieldReaction::class.java
            }

            // For a ReactionList a JSON null is written, so the caller's writer still receives a
            // value at this position.
            adapter?.let {
                wrappedAdapter.toJson(value, adapter, writer)
            } ?: writer.nullValue()
        }

        override fun read(reader: JsonReader): ReactionTarget? {
            val parser = try {
                // A value that is not a JSON object makes asJsonObject throw
                // IllegalStateException; it is rethrown as MalformedJsonException so callers see a
                // JSON format error.
                JsonParser().parse(reader)?.asJsonObject
            } catch (e: IllegalStateException) {
                throw MalformedJsonException(e)
            }

            val obj = parser ?: return null
            val type = try {
                // The type field must be a primitive; an object or array there throws
                // IllegalStateException, which is rethrown the same way.
                obj["type"].asJsonPrimitive.asString
            } catch (e: IllegalStateException) {
                throw MalformedJsonException(e)
            }

            val wrappedAdapter = Gson()
            // A type string matching no constant returns null rather than failing, so an unknown
            // target decodes to null.
            return when (type) {
                TYPE_REACTION_LIST -> wrappedAdapter.fromJson(obj, ReactionList::class.java)
                TYPE_ACTIVITY -> wrappedAdapter.fromJson(obj, Activity::class.java)
                TYPE_AUTHOR -> wrappedAdapter.fromJson(obj, Author::class.java)
                TYPE_BOOK -> wrappedAdapter.fromJson(obj, Book::class.java)
                TYPE_REVIEW -> wrappedAdapter.fromJson(obj, BookReview::class.java)
                TYPE_QUOTE -> wrappedAdapter.fromJson(obj, Quote::class.java)
                TYPE_USER_FAVORITE_REACTION -> wrappedAdapter.fromJson(obj, UserFavoriteReaction::class.java)
                TYPE_INPUT_FIELD -> wrappedAdapter.fromJson(obj, InputFieldReaction::class.java)
                else -> null
            }
        }
    }
}
