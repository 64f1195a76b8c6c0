/*
 * Computes the authors slice of the app state for each dispatched action and returns a new
 * AuthorsState instead of changing the old one. Authors are kept in a map keyed by author id. Each
 * author's form ids are paged in through merge at the fetched offset. An auth change drops the
 * cached authors, and any other action returns the current slice unchanged.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthorsState
import com.garvira.android.flux.states.merge
import org.rekotlin.Action

object AuthorsReducer {
fun authorsReducer(action: Action, state: AppState): AuthorsState {
    return when (action) {
        is AuthorActions.SetAuthor -> {
            state.authors.copy(
                authors = state.authors.authors.plus(action.author.id to action.author),
            )
        }

        is AuthorActions.SetBatch -> {
            // Map plus lets incoming authors replace stored entries with the same id; if the batch
            // repeats an id, associateBy keeps the last one.
            state.authors.copy(
                authors = state.authors.authors + action.authors.associateBy { it.id },
            )
        }

        is AuthorActions.FetchForms.Success -> {
            // Only this author's entry in authorForms is replaced, and other authors' lists stay
            // as they were; an empty string is passed to merge as the placeholder.
            state.authors.copy(
                authorForms = state.authors.authorForms + (
                        action.authorId to state.authors.authorForms[action.authorId].merge(
                            new = action.formIds,
                            offset = action.offset,
                            placeholder = "",
                            totalCount = action.totalCount,
                        )
                        ),
            )
        }

        is AuthActions.SetAuth -> {
            // SetAuth clears only the authors map, while authorForms is carried over unchanged.
            state.authors.copy(
                authors = mapOf(),
            )
        }

        else -> {
            state.authors
        }
    }
}
}
