/*
 * Lets the user search for books and adds the chosen one to a destination picked from the intent.
 * The activity connects to the store and maps a non-blank search query to Props. Each props change
 * installs a new Epoxy controller over a paged form-search data source, and a changed query also
 * dispatches a forms search request. Typing dispatches the query into the store, and destroying
 * the activity resets it to empty. Tapping a result dispatches the request that matches the
 * intent's AddBookType, then finishes the activity.
 */
package com.garvira.android.features.user.activities

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.core.AppConfig
import com.garvira.android.R.layout as LayoutIds
import com.garvira.android.R.string as StringIds
import com.garvira.android.R.id as ViewIds
import analytics.StoreItemType
import com.garvira.android.components.BookCell
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.getSearchBookType
import com.garvira.android.extensions.getShelfId
import com.garvira.android.extensions.getSlug
import com.garvira.android.features.search.SearchResultsEpoxyController
import com.garvira.android.features.search.SearchResultsFragment
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseSearchActivity
import com.garvira.android.ui.base.DataSources

class UserAddBookActivity : BaseSearchActivity(LayoutIds.userAddBookActivity) {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val resultList = findViewById<RecyclerView>(ViewIds.recyclerView)
    resultList.layoutManager = UnpredictiveLinearLayoutManager(resultList.context)
    // The second lambda gets both new and previous props, which lets updateResults tell whether
    // the query itself changed.
    connect(store,
      this,
      { it.searchResultsFor() },
      { props, oldProps -> updateResults(props, oldProps) }
    )
  }

  override fun onDestroy() {
    // The query lives in the shared store, so it is cleared here so that it does not outlast this
    // screen.
    store.dispatch(SearchActions.SetQuery(""))
    super.onDestroy()
  }

  override fun getSearchHint(): CharSequence = getString(StringIds.addBookSearchHint)

  override fun onQueryTextChange(query: String) {
    // Results are not refreshed directly here; the store update reaches updateResults through the
    // connect call in onCreate.
    store.dispatch(SearchActions.SetQuery(query))
  }

  /**
   * A blank or whitespace-only query maps to null, which updateResults treats as clearing the
   * list.
   */
  private fun AppState.searchResultsFor() =
    search.query.takeUnless { it.isBlank() }?.let { SearchResultsFragment.Props(it) }

  private fun updateResults(props: SearchResultsFragment.Props?, oldProps: SearchResultsFragment.Props?) {
    if (props == null) {
      // Removing the adapter empties the visible list until a non-blank query arrives.
      findViewById<RecyclerView>(ViewIds.recyclerView).adapter = null
      return
    }

    // If props arrive again with the same query, no new search request is sent, but the controller
    // below is still rebuilt.
    if (props.query != oldProps?.query) {
      fetchForms(props.query)
    }
    // A fresh controller on every update, each bound to its own query's data source and count.
    val controller = buildEpoxyController(props.query)
    findViewById<RecyclerView>(ViewIds.recyclerView).adapter = controller.adapter
    controller.requestModelBuild()
  }

  private fun fetchForms(query: String) {
    // Requests the first page of form results: 50 items starting at offset 0.
    store.dispatch(
      SearchRequests.Forms(
        query = query,
        limit = 50,
        offset = 0
      )
    )
  }

  private fun buildEpoxyController(query: String) = object : SearchResultsEpoxyController<FormSearchResult>(
      this,
      query,
      "Form",
      { state: AppState -> state.search.forms[query]?.totalCount }
    ) {
      override fun buildDataSourceFactory() =
        DataSources.formSearch(this@UserAddBookActivity, query)

      override fun buildItemModelInternal(position: Int, item: SearchResultItem<FormSearchResult>) =
        BookCell.BookCellItem(
          this@UserAddBookActivity,
          BookCell.CellData.SearchResult(item).apply {
            // Only the second argument, the chosen form id, is used to build the request.
            clickHandler = { _, formId ->
              // Where the picked book goes depends on the type the caller put in the intent
              when (intent.getSearchBookType()) {
                AddBookType.FAVORITE_BOOK -> {
                  // With no signed-in user id nothing is dispatched, but the activity still
                  // finishes.
                  store.state.auth.id?.let { userId: String ->
                    val defaultPrivacy =
                      store.state.users.profiles[userId]?.favoriteForm?.privacy
                        ?: AppConfig.educationProduct.privacyValue

                    val favoriteForm = PrivacyContainer(
                      defaultPrivacy,
                      formId
                    )

                    store.dispatch(
                      UserRequests.UpdateProfile(userId, "favorite_form", favoriteForm)
                    )
                  }
                }
                AddBookType.PINNED_BOOK -> {
                  store.state.auth.id?.let { userId: String ->
                    val user = store.state.users.profiles[userId]
                    // Appends to a copy of the existing pinned list and keeps its privacy. For
                    // example, pinned [a, b] plus c gives [a, b, c], while a user with no pinned
                    // forms gets [c] with the default privacy.
                    val pinnedForms = user?.pinnedForms?.let { pinned ->
                      PrivacyContainer(
                        pinned.privacy,
                        pinned.value.toMutableList().apply { add(formId) }
                      )
                    } ?: PrivacyContainer(
                      AppConfig.educationProduct.privacyValue,
                      mutableListOf(formId)
                    )

                    store.dispatch(
                      UserRequests.UpdateProfile(userId, "pinned_forms", pinnedForms)
                    )
                    // After the profile update, the chosen form is also requested by id.
                    store.dispatch(
                      FormsRequests.Fetch(formId)
                    )
                  }
                }
                AddBookType.SHELF_BOOK -> {
                  // The shelf id and the slug are checked independently, so neither, one, or both
                  // shelf requests may be sent.
                  val shelfId = intent.getShelfId()
                  if (shelfId != null)
                    store.dispatch(
                      ShelvesRequests.AddFormToCustomShelf(
                        shelfId,
                        formId,
                        StoreItemType.SHELF,
                        getAppContext().getString(StringIds.addToShelfLabel)
                      )
                    )

                  val slug = intent.getSlug()
                  if (slug != null)
                    // The slug request needs a signed-in user id, while the custom-shelf request
                    // above does not.
                    store.state.auth.id?.let { userId: String ->
                      store.dispatch(
                        ShelvesRequests.AddFormToSlugShelf(
                          userId,
                          formId,
                          slug,
                          StoreItemType.SHELF
                        )
                      )
                    }
                }
                AddBookType.COURSE_BOOK -> {
                  intent.getCourseId()?.let { courseId ->
                    store.dispatch(CoursesRequests.AddBookToCourse(courseId, formId))
                  }
                }
                else -> {
                  // Every type not matched above, GROUP_BOOK included, goes here. The book is
                  // added to the intent's reading group only if a group id is present.
                  intent.getGroupId()?.let { groupId ->
                    store.dispatch(GroupsRequests.AddBookToReadingGroup(groupId, formId))
                  }
                }
              }

              finish()
            }
          }
        )
    }

  /**
   * Read from the intent by getSearchBookType when a result is clicked, to choose where the picked
   * book is added.
   */
  enum class AddBookType {
    FAVORITE_BOOK,
    PINNED_BOOK,
    GROUP_BOOK,
    COURSE_BOOK,
    SHELF_BOOK
  }
}
