/*
 * Computes the next search state from an action and the current app state, holding a list of
 * recent queries, the current query and, for each query string, cached results of six kinds:
 * forms, users, authors, sentences, groups and shelves. Each Set branch looks up the cached data
 * for the action's query, hands it to merge with the new page, offset, count and a blank item of
 * the matching type, and stores the result under the same key. Signing in resets everything, and
 * any other action returns the search state unchanged.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.SearchState
import com.garvira.android.flux.states.merge
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.Group
import com.garvira.android.models.GroupSearchResult
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceFormSearchResult
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.User
import com.garvira.android.models.UserName
import com.garvira.android.models.UserSearchResult
import org.rekotlin.Action

object SearchReducer {
fun reduceSearch(action: Action, state: AppState): SearchState = when (action) {
    is SearchActions.AddRecentQuery -> {
        // Move the query to the front without duplicates, keeping at most 30 entries
        val newQueries = state.search.recentQueries.toMutableList()
        val query = action.query
        // remove drops only the first match, so the loop clears every copy; with ["a","b","a"] and
        // query "a" the list becomes ["b"], then ["a","b"].
        while (newQueries.contains(query)) {
            newQueries.remove(query)
        }
        newQueries.add(0, query)
        // take keeps the head of the list, so when it is over the limit the oldest queries at the
        // tail are dropped.
        state.search.copy(recentQueries = newQueries.take(SearchState.RECENT_QUERY_LIMIT))
    }

    is SearchActions.ClearRecentQueries -> {
        state.search.copy(recentQueries = emptyList())
    }

    is SearchActions.SetForms -> {
        val query = action.query
        // This is null when the query has no cached forms yet, so merge must accept a missing
        // receiver.
        val data = state.search.forms[query]
        val response = action.response
        val offset = action.offset
        val empty = SearchResultItem("", FormSearchResult(null, ""))
        // Adding a one-entry map replaces only this query's entry and leaves cached results for
        // other queries as they were.
        state.search.copy(forms = state.search.forms + mapOf(query to data.merge(response, offset, empty, action.count)))
    }

    is SearchActions.SetUsers -> {
        val query = action.query
        val data = state.search.users[query]
        val response = action.response
        val offset = action.offset
        val empty = SearchResultItem("", UserSearchResult(UserName(""), ""))
        state.search.copy(users = state.search.users + mapOf(query to data.merge(response, offset, empty, action.count)))
    }

    is SearchActions.SetAuthors -> {
        val query = action.query
        val data = state.search.authors[query]
        val response = action.response
        val offset = action.offset
        val empty = SearchResultItem("", AuthorSearchResult("", ""))
        state.search.copy(authors = state.search.authors + mapOf(query to data.merge(response, offset, empty, action.count)))
    }

    is SearchActions.SetSentences -> {
        val query = action.query
        val data = state.search.sentences[query]
        val response = action.response
        val offset = action.offset
        val empty = SearchResultItem("", SentenceSearchResult("", 0, "", "", SentenceFormSearchResult("", null, "", emptyList())))
        state.search.copy(sentences = state.search.sentences + mapOf(query to data.merge(response, offset, empty, action.count)))
    }

    is SearchActions.SetGroups -> {
        val query = action.query
        val data = state.search.groups[query]
        // Group results are turned into Group models before merging, so the groups cache holds the
        // same type as the blank item; each Group takes the result item's id as its own id.
        val response = action.response.map { item ->
            val groupResult = item.result
            SearchResultItem(item.id, Group(item.id, groupResult.slug, groupResult.name, null, groupResult.forms))
        }
        val offset = action.offset
        val empty = SearchResultItem("", Group("", "", ""))
        state.search.copy(groups = state.search.groups + mapOf(query to data.merge(response, offset, empty, action.count)))
    }

    is SearchActions.SetShelves -> {
        val query = action.query
        val data = state.search.shelves[query]
        val response = action.response
        val offset = action.offset
        val empty = SearchResultItem("", Shelf("", "", null, null, User("", null, "", UserName(""))))
        state.search.copy(shelves = state.search.shelves + mapOf(query to data.merge(response, offset, empty, action.count)))
    }

    is SearchActions.SetQuery -> state.search.copy(query = action.query)

    is SearchActions.ClearResults -> state.search.copy(
        forms = state.search.forms - action.query,
        users = state.search.users - action.query,
        authors = state.search.authors - action.query,
        sentences = state.search.sentences - action.query,
        groups = state.search.groups - action.query,
        shelves = state.search.shelves - action.query
    )

    is AuthActions.SetAuth -> SearchState()

    else -> state.search
}
}
