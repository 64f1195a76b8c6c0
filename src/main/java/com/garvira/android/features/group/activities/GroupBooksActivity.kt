/*
 * Shows the books (forms) of one reading group as a list. onCreate reads the group id from the
 * launching intent and attaches an Epoxy controller to the RecyclerView, and onStart asks the
 * store to fetch that group along with its forms. The controller reads the group for that id from
 * the store's reading groups and builds one of three layouts: a loading indicator while the forms
 * are unknown, an empty placeholder when there are none, or one book cell per form. Whether the
 * viewer can edit the group sets the placeholder's subtitle, its add-book button and each cell's
 * container.
 */
package com.garvira.android.features.group.activities

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.BookCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.openForm
import com.garvira.android.extensions.putGroupId
import com.garvira.android.extensions.putSearchBookType
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseActivity
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import kotlinx.android.synthetic.main.activity_group_books.*

class GroupBooksActivity : BaseActivity() {

    // Stays null when the intent carries no group id, and then onStart dispatches no fetch.
    private var groupId: String? = null
    private var epoxyController: EpoxyController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_books)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        intent.run {
            groupId = getGroupId()
        }

        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(this)
        epoxyController = EpoxyController(this, groupId)
        recyclerView.adapter = epoxyController?.adapter
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, not just on creation, so coming back to the screen fetches the
        // forms again.
        groupId?.also { store.dispatch(GroupsRequests.Fetch(it, fetchForms = true)) }
    }

    private class EpoxyController(
        owner: LifecycleOwner,
        private val groupId: String?
    ) : BaseConnectedEpoxyController<EpoxyController.Props>(owner) {
        /**
         * The group is nullable because the store may not hold it yet.
         */
        data class Props(val group: Group?)

        override fun buildModels() = props.run {
            /**
             * This spacer is added before every branch, so the first model has the same id
             * whichever layout is shown.
             */
            SpacerModel("__PositionAnchor__", 1f).addTo(this@EpoxyController)

            /**
             * This is null if either the group or its forms list is missing, and both cases count
             * as still loading.
             */
            val formCount = group?.forms?.size
            if (formCount == null) {
                SpacerModel("LoadSpacer", 8f).addTo(this@EpoxyController)
                LoadingCell("LoadIndicator").addTo(this@EpoxyController)
                SpacerModel("FooterSpacer", 16f).addTo(this@EpoxyController)

            } else if (formCount == 0) {
                EmptyDataSourcePlaceholder.Data(
                    titleResId = R.string.group_books_empty_title,
                    subtitleResId = if (group!!.can?.edit == true) {
                        R.string.group_books_empty_subtitle_can_edit
                    } else {
                        R.string.group_books_empty_subtitle
                    },
                    imageResId = R.drawable.group_books_placeholder,
                    button1 = if (group!!.can?.edit == true) {
                        EmptyDataSourcePlaceholder.ButtonData(
                            textResId = R.string.group_books_add_book,
                            backgroundTintResId = R.color.add_book_button_tint
                        ).apply {
                            // Opens the add-book screen in group-book mode for this controller's
                            // groupId.
                            listener = { context ->
                                Intent(context, UserAddBookActivity::class.java).also {
                                    it.putGroupId(groupId)
                                    it.putSearchBookType(UserAddBookActivity.AddBookType.GROUP_BOOK)
                                    context.startActivity(it)
                                }
                            }
                        }
                    } else null
                ).run { EmptyDataSourcePlaceholder.EmptyPlaceholderModel(this).addTo(this@EpoxyController) }

            } else group!!.forms!!.forEach {
                // Each form id becomes one cell. The cell gets the group as its container only
                // when the viewer can edit, otherwise null.
                BookCell.CellData.Form(
                    formId = it,
                    container = if (group!!.can?.edit == true) {
                        BookCell.ContainerRef.Group(group!!.id)
                    } else null
                ).apply { clickHandler = { context, formId -> context.openForm(formId) } }
                    .run { BookCell.BookCellItem(owner, this).addTo(this@EpoxyController) }
            }
        }

        /**
         * Looks up the group by groupId among the store's reading groups, so buildModels sees
         * whatever the store currently holds for it.
         */
        override fun mapStateToProps(state: AppState) = EpoxyController.Props(
            group = state.groups.readingGroups[groupId]
        )
    }

}
