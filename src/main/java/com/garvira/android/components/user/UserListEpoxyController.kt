/*
 * Builds a paged list of user cells for one of eight list kinds, pairing a paged data source with
 * a store connection that supplies a total count and, for readers lists, the form. Attaching to a
 * RecyclerView opens the store connection. Each state update stores new props and forces a model
 * rebuild, which lays out header, items and footer. The total count decides whether the
 * empty-state header appears (exactly zero) and whether the footer shows a loading indicator
 * (unknown, or above the loaded count). Detaching ends the connection.
 */
package com.garvira.android.components.user

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.UserCell.CellData
import com.garvira.android.components.UserCell.Mode
import com.garvira.android.components.UserCell.UserCellConnector
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import app.core.AppComponent

class UserListEpoxyController(
  owner: LifecycleOwner,
  private val userListType: UserListType,
  private val userId: String? = null,
  private val formId: String? = null,
  private val schoolId: String? = null
) : BasePagedEpoxyController<String>(owner),
  AppComponent {

  /**
   * Live store subscription; it is non-null only between attach and detach, so at most one exists
   * at a time.
   */
  private var connection: StoreConnection? = null

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    // Any earlier subscription is ended first, so attaching again never leaves two connections
    // rendering into this controller.
    connection?.terminate()
    connection = store.connect(owner, mapStateToProps = { state ->
      // Returns props to be passed to the view
      Props(totalItemCount = when (userListType) {
        // Each case reads a count keyed by the id that fits its list kind; a null id or a missing
        // entry gives a null total, which the footer treats as still loading.
        UserListType.FriendsRequests -> state.users.objects[userId]?.friendsRequestsCount
        UserListType.Friends -> state.users.objects[userId]?.friendsCount
        UserListType.Following -> state.users.objects[userId]?.followingCount
        UserListType.Followers -> state.users.objects[userId]?.followersCount
        UserListType.Classmates -> state.users.classmatesCounts[userId]
        UserListType.Readers -> state.forms.readersCount[formId]
        UserListType.SchoolStudents -> state.schools.studentCounts[schoolId]
        UserListType.SchoolTeachers -> state.schools.teacherCounts[schoolId]
      },
        form = state.forms.objects[formId])
    },
      render = { props, _ ->
        // called on state update
        this.props = props

        requestForcedModelBuild()
      })
  }

  /**
   * Detaching clears the connection so that a later attach starts from a fresh subscription.
   */
  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    connection?.terminate()
    connection = null
    // The connection is dropped before the superclass detaches, so no render callback from it runs
    // after detach.
    super.onDetachedFromRecyclerView(recyclerView)
  }

  data class Props(
    val totalItemCount: Int? = null,
    val form: Form? = null
  )

  /**
   * Last props from the store. Until the first render it is null, so the header adds no
   * placeholder and the footer shows the loading indicator.
   */
  private var props: Props? = null

  /**
   * Picks one paging source factory per list kind and passes it the user, form or school id. The
   * when is exhaustive, so a new list type needs a branch here.
   */
  override fun buildDataSourceFactory(): PagedDataSourceFactory<String> = when (userListType) {
    UserListType.FriendsRequests -> DataSources.userActivity(owner, userId)
    UserListType.Friends -> DataSources.userFriends(owner, userId)
    UserListType.Following -> DataSources.userHighlights(owner, userId)
    UserListType.Followers -> DataSources.userNotes(owner, userId)
    UserListType.Classmates -> DataSources.userProfile(owner, userId)
    UserListType.Readers -> DataSources.formReadAlouds(owner, formId)
    UserListType.SchoolStudents -> DataSources.schoolDetails(owner, schoolId)
    UserListType.SchoolTeachers -> DataSources.schoolSettings(owner, schoolId)
  }

  override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
    // A null item throws. An empty string becomes an unfilled cell whose id includes its position,
    // so several can coexist. Any other string is a user id, shown in accept-request mode for
    // friend requests and info mode otherwise.
    return when (item) {
      null -> throw IllegalStateException()
      "" -> UserCellConnector(
        owner,
        CellData()
      ).id("Placeholder", currentPosition.toLong())
      else -> UserCellConnector(
        owner,
        CellData(
          userId = item,
          mode = if (userListType == UserListType.FriendsRequests) Mode.ACCEPT_FRIEND_REQUEST else Mode.INFO))
    }
  }

  override fun addFooterModels(itemCount: Int) {
    val totalItemCount = props?.totalItemCount

    // For example, 20 loaded of 45 total shows the loader, while 45 of 45 hides it, as does 50 of
    // 45.
    if (totalItemCount == null || itemCount < totalItemCount) {
      SpacerModel("LoadSpacer", 8f).addTo(this)
      LoadingCell("LoadIndicator").addTo(this)
    }

    SpacerModel("FooterSpacer", 16f).addTo(this)

    super.addFooterModels(itemCount)
  }

  override fun addHeaderModels(itemCount: Int) {
    // The empty state appears only when the store reports exactly zero; a null total adds nothing.
    if (props?.totalItemCount == 0) {
      val title = when (userListType) {
        UserListType.Classmates -> R.string.classmates_list_empty_title
        UserListType.Readers -> R.string.readers_list_empty_title
        UserListType.SchoolStudents -> R.string.school_students_empty_title
        else -> R.string.user_list_empty_title
      }
      val subtitle = when (userListType) {
        UserListType.Classmates -> R.string.classmates_list_empty_subtitle
        // Zero means no subtitle. A readers list gets one only when its form exists and has access
        // or sample set.
        UserListType.Readers -> when (props?.form?.let { it.access || it.sample }) {
          true -> R.string.read_alouds_list_empty_subtitle
          else -> 0
        }
        else -> 0
      }
      val image = when (userListType) {
        UserListType.Readers -> R.drawable.ic_avatar_large
        else -> R.drawable.ic_rocket_large
      }
      val button1Text = when (userListType) {
        UserListType.Readers -> when (props?.form?.let { it.access || it.sample }) {
          true -> R.string.form_continue_reading_cta
          else -> 0
        }
        else -> 0
      }
      // Mirrors button1Text: a reader launcher exists only for a readers list whose form has
      // access or sample set.
      val button1OnClick: ((Context) -> Unit)? = when (userListType) {
        UserListType.Readers -> props?.form?.let { form ->
          if (form.access || form.sample) {
            { context ->
              // Launch Reader
              ReaderActivity.IntentLauncher.open(context, form.id)
            }
          } else null
        }
        else -> null
      }
      val button1TextColor = when (userListType) {
        UserListType.Readers -> R.color.colorAccent2
        else -> 0
      }
      // The button is built only when its text resource is nonzero; otherwise the colour and
      // listener are discarded.
      val button1Data = if (button1Text != 0) {
        EmptyDataSourcePlaceholder.ButtonData(
          textResId = button1Text,
          backgroundTintResId = button1TextColor
        ).apply { listener = button1OnClick }
      } else null
      val emptyCellData =
        EmptyDataSourcePlaceholder.Data(
          titleResId = title,
          subtitleResId = subtitle,
          imageResId = image,
          button1 = button1Data
        )

      EmptyDataSourcePlaceholder.EmptyPlaceholderModel(emptyCellData).addTo(this)
    }
    super.addHeaderModels(itemCount)
  }

  /**
   * The chosen type selects both the paging source and which store count is read.
   */
  enum class UserListType {
    FriendsRequests,
    Friends,
    Following,
    Followers,
    Classmates,
    Readers,
    SchoolStudents,
    SchoolTeachers
  }
}
