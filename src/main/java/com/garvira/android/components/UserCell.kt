/*
 * Renders one user row, either as a standalone FrameLayout or through an Epoxy model tied to the
 * app store. Both paths end in populate. It first resets every control with clearViews, then fills
 * in name, username and avatar. It then reveals and wires the buttons that the row's Mode calls
 * for. The view path passes no Props, so the signed-in user and other store data are missing; the
 * connector maps AppState to Props for each render. Taps either dispatch requests to the store or
 * open a popup menu and dialog for removal.
 */
package com.garvira.android.components

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import app.core.AppComponent
import app.core.AppHolder

import com.garvira.android.R
import com.garvira.android.extensions.formatName
import com.garvira.android.extensions.formatUsername
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Request
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.User
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.createListPopup

import de.hdodenhof.circleimageview.CircleImageView

import app.image.ImageUrls

/**
 * Standalone variant that inflates cell_user into itself, so the view IDs used by the shared
 * helpers exist here as in the connector's layout.
 */
class UserCell(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

  init {
    View.inflate(context, R.layout.cell_user, this)
  }

  /**
   * Fills the row from data alone; with null Props the accept-friend button does nothing and the
   * user comes only from data.user.
   */
  fun bind(data: CellData) {
    populate(this, data, null)
  }

  /**
   * Call before reuse so listeners and visible buttons from the last binding do not carry over.
   */
  fun unbind() {
    clearViews(this)
  }

  /**
   * Picks which controls populate reveals and wires; STATS shows only name, username and avatar.
   */
  enum class Mode {
    INFO,
    ACCEPT_FRIEND_REQUEST,
    STATS,
    REMOVE,
    READING_GROUP_INVITATION,
    GROUP_REQUEST,
  }

  /**
   * Store-derived values for one row: the shown user, the signed-in user and the row's course,
   * each null when the store lacks it.
   */
  class Props(
      val user: User?,
      val currentUser: User?,
      val course: Course?
  ) {

    companion object {
      /**
       * Looks up all three by id; an id the maps do not hold gives null for that field.
       */
      fun create(state: AppState, data: CellData) = Props(
          state.users.objects[data.userId],
          state.users.objects[state.auth.id],
          state.courses.courses[data.courseId]
      )
    }

    /**
     * Two Props are equal when user, currentUser and course are each equal, with null matching
     * null.
     */
    override fun equals(other: Any?) = when {
      (this === other) -> true
      (other !is Props) -> false
      else -> when {
        (user != other.user) -> false
        (currentUser != other.currentUser) -> false
        (course != other.course) -> false
        else -> true
      }
    }

    /**
     * Combines field hashes with the multiplier 31, null counting as 0: for hashes user null,
     * currentUser 5, course 2 it gives (0*31+5)*31+2 = 157.
     */
    override fun hashCode(): Int {
      var result = user?.hashCode() ?: 0
      result = 31 * result + (currentUser?.hashCode() ?: 0)
      result = 31 * result + (course?.hashCode() ?: 0)
      return result
    }

    override fun toString(): String {
      return "Props(user=$user, currentUser=$currentUser, course=$course)"
    }
  }

  /**
   * Caller-supplied row description. Its generated equals, hashCode and copy cover only the
   * constructor fields.
   */
  data class CellData(
      val userId: String? = null,
      val searchResult: SearchResultItem<UserSearchResult>? = null,
      val mode: Mode = Mode.INFO,
      val user: User? = null,
      val courseId: String? = null,
      val groupId: String? = null,
      val currentUserId: String? = null,
      val request: Request? = null,
      @ColorRes val backgroundColorResId: Int = 0
  ) {
    /**
     * Declared in the body, so it is left out of equals, and copy() gives the new instance this
     * default again rather than a replaced handler. Setting it to null leaves every mode without a
     * row tap listener.
     */
    var clickHandler: ((Context, String) -> Unit)? = { context: Context, userId: String ->
      defaultOnClick(context, userId)
    }

    /**
     * Lists every constructor field but not clickHandler; the connector uses this text as its
     * model id, so rows that differ only in handler share an id.
     */
    override fun toString(): String {
      return "Data(userId=$userId, searchResult=$searchResult, mode=$mode, user=$user, courseId=$courseId, " +
          "groupId=$groupId, currentUserId=$currentUserId, request=$request, " +
          "backgroundColorResId=$backgroundColorResId)"
    }
  }

  /**
   * Store-connected variant: maps AppState to Props for its fixed CellData and repopulates the
   * bound view from them.
   */
  class UserCellConnector(owner: LifecycleOwner, override val data: CellData)
    : StoreEpoxyModel<Props>(owner, R.layout.cell_user) {

    init {
      // Two connectors built from equal CellData get the same id, because the id is the toString
      // text.
      id("UserCell", data.toString())
    }

    /**
     * Resets the view before the base class finishes unbinding.
     */
    override fun unbind(view: View) {
      clearViews(view)
      super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): Props = Props.create(state, data)

    /**
     * previousProps is ignored; populate rebuilds the whole row each time.
     */
    override fun render(props: Props, previousProps: Props?, view: View) {
      populate(view, data, props)
    }
  }

  /**
   * Helpers shared by UserCell and UserCellConnector.
   */
  companion object : AppComponent {

    private fun clearViews(view: View) {
      // Stops the loader's request for this avatar before the image is cleared, so a recycled row
      // drops work started for an earlier user.
      AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.avatar))

      // Every control that populate may show or wire is hidden and detached here, so populate only
      // turns on what its mode needs.
      with(view) {
        findViewById<CircleImageView>(R.id.avatar).setImageResource(0)
        findViewById<TextView>(R.id.name).text = ""
        findViewById<TextView>(R.id.username).text = ""
        findViewById<ImageButton>(R.id.accept_friend_button).visibility = View.GONE
        findViewById<ImageView>(R.id.info_icon).visibility = View.GONE
        findViewById<View>(R.id.actionView).setOnClickListener(null)
        findViewById<View>(R.id.actionView).visibility = View.GONE
        findViewById<ImageButton>(R.id.menuButton).setOnClickListener(null)
        findViewById<ImageButton>(R.id.menuButton).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rootLayout).setOnClickListener(null)
        findViewById<Button>(R.id.removeInvitationButton).setOnClickListener(null)
        findViewById<Button>(R.id.removeInvitationButton).visibility = View.GONE
        findViewById<Button>(R.id.acceptGroupButton).setOnClickListener(null)
        findViewById<Button>(R.id.acceptGroupButton).visibility = View.GONE
        findViewById<Button>(R.id.declineGroupButton).setOnClickListener(null)
        findViewById<Button>(R.id.declineGroupButton).visibility = View.GONE
        // Removes any background colour set on the cell by an earlier binding.
        setBackgroundResource(0)
      }
    }

    /**
     * Opens a one-item popup anchored on the menu button; picking the item leads to the removal
     * confirmation.
     */
    private fun showMenu(
        view: View,
        userId: String,
        courseId: String?,
        groupId: String?
    ) {
      val menuButton = view.findViewById<ImageButton>(R.id.menuButton)
      val menuItem = CellView.CellData(
          titleResId = R.string.menuTitle,
          startIconResId = R.drawable.home
      ).apply {
        onClick = {
           showRemoveDialog(view,userId,courseId,groupId)
        }
      }
      val popup = createListPopup(menuButton, listOf(menuItem))
      popup.show()
    }

    private fun showRemoveDialog(
        view: View,
        userId: String,
        courseId: String?,
        groupId: String?
    ) {
      // Returns without a dialog when there is no context.
      val context: Context = view?.context ?: return
      val dialog = AlertDialog.Builder(context)
      // Course rows get the student message and group-only rows the member message; with neither
      // id the dialog has no message.
      when (courseId) {
        null -> if (groupId != null) {
          dialog.setMessage(R.string.removeMemberMessage)
        }
        else -> {
          dialog.setMessage(R.string.removeStudentMessage)
        }
      }
      // Removal happens only on confirm. A course id takes precedence, so with both ids only the
      // course removal is dispatched.
      dialog.setPositiveButton(view.context.getString(android.R.string.yes)) { dialogInterface: DialogInterface, i: Int ->
        when {
          (courseId != null) -> {
            store.dispatch(CoursesRequests.RemoveStudent(userId, courseId))
          }
          (groupId != null) -> {
            store.dispatch(GroupsRequests.RemoveMember(userId, groupId))
          }
        }
      }
      // With a null listener this button only closes the dialog.
      dialog.setNeutralButton(view.context.getString(android.R.string.cancel), null)
      dialog.create().show()
    }

    private fun populate(view: View, data: CellData, props: Props?) {
      // Starts from a blank row so a recycled view shows nothing from its previous mode.
      clearViews(view)

      // Store data wins over the caller's user when the connector supplies Props; the view path
      // uses data.user.
      val user = props?.user ?: data.user

      with(view.findViewById<TextView>(R.id.name)) {
        // A search result takes precedence over the user record; with neither, the field is
        // emptied.
        text = data.searchResult?.let {
          formatName(it.result.name.toString())
        } ?: user?.let {
          formatName(it.name.toString())
        } ?: ""
      }
      with(view.findViewById<TextView>(R.id.username)) {
        text = data.searchResult?.let {
          formatUsername(it.result.username)
        } ?: user?.let {
          formatUsername(it.username)
        } ?: ""
      }

      (data.searchResult?.result?.image ?: user?.image)?.let { image ->
        AppHolder.imageLoader.load(
            ImageUrls.withSmallestSide(image, view.resources.getDimensionPixelSize(R.dimen.avatarSize))
        ).into(
            view.findViewById<CircleImageView>(R.id.avatar)
        )
      }

      when (data.mode) {
        Mode.INFO -> {
          // In this mode the action area is always shown, but it only reacts to taps when a
          // clickHandler is set.
          view.findViewById<ImageView>(R.id.info_icon).visibility = View.VISIBLE
          if (data.clickHandler != null) {
            view.findViewById<View>(R.id.actionView).setOnClickListener {
              // The search result id is preferred over userId; with neither, the tap is ignored.
              val id = data.searchResult?.id ?: data.userId
              if (id != null) {
                data.clickHandler?.invoke(view.context, id)
              }
            }
          }
          view.findViewById<View>(R.id.actionView).visibility = View.VISIBLE
        }
        Mode.ACCEPT_FRIEND_REQUEST -> {
          with(view.findViewById<ImageButton>(R.id.accept_friend_button)) {
            visibility = View.VISIBLE

            if (data.clickHandler != null) {
              view.findViewById<View>(R.id.actionView).setOnClickListener {
                val id = data.searchResult?.id ?: data.userId
                if (id != null) {
                  data.clickHandler?.invoke(view.context, id)
                }
              }
            }
            view.findViewById<View>(R.id.actionView).visibility = View.VISIBLE

            // Needs Props for the signed-in user and their pending friend requests, so taps only
            // act in the connector path.
            setOnClickListener {
              if (props != null) {
                val currentUserId = props.currentUser?.id ?: return@setOnClickListener
                val selectedUserId = data.searchResult?.id ?: data.userId ?:
                    return@setOnClickListener

                val friendsRequests = props.currentUser.friendsRequests ?:
                    return@setOnClickListener

                var request: Request? = null

                // Takes the first pending request whose requester id equals data.userId; with no
                // match nothing is dispatched.
                loop@ for (r in friendsRequests) {
                  if (r.requester?.id == data.userId) {
                    request = r
                    break@loop
                  }
                }

                // The request's token travels with both user ids in the accept request.
                if (request != null) {
                  store.dispatch(
                      UserRequests.AcceptFriendRequest(
                          currentUserId,
                          selectedUserId,
                          request.token
                      )
                  )
                }
              }
            }
          }
        }
        Mode.REMOVE -> {
          // Without a userId nothing in this mode is shown or wired.
          if (data.userId != null) {
            if (data.clickHandler != null) {
              view.findViewById<View>(R.id.actionView).setOnClickListener {
                data.clickHandler?.invoke(view.context, data.userId)
              }
              // Unlike INFO, the action area appears only when a handler exists.
              view.findViewById<View>(R.id.actionView).visibility = View.VISIBLE
            }

            // True when there are no Props, no course, or a course whose archived flag is false;
            // in the plain view path only the user check below matters.
            val isCourseArchived = props == null ||
                                   props.course == null ||
                                   props.course.archived.not()


            // Users never get the remove menu on their own cell; the menu button is explicitly
            // hidden otherwise.
            if ((data.userId != data.currentUserId) && (isCourseArchived)) {
              view.findViewById<ImageButton>(R.id.menuButton).visibility = View.VISIBLE
              view.findViewById<ImageButton>(R.id.menuButton).apply {
                setOnClickListener {
                  showMenu(view,data.userId,data.courseId,data.groupId)
                }
              }
            }
            else{
              view.findViewById<ImageButton>(R.id.menuButton).visibility = View.GONE
            }


          }
        }
        Mode.READING_GROUP_INVITATION -> {

          with(view.findViewById<RelativeLayout>(R.id.rootLayout)) {
            // The whole row is the tap target in this mode, so it gets the pressed-state
            // background.
            setSelectableBackground()

            if (data.clickHandler != null) {
              view.findViewById<RelativeLayout>(R.id.rootLayout).setOnClickListener {
                // Falls back further to data.user's id, unlike INFO.
                val selectedUserId = data.searchResult?.id ?: data.userId ?: data.user?.id
                if (selectedUserId != null) {
                  data.clickHandler?.invoke(view.context, selectedUserId)
                }
              }
            }
          }
          with(view.findViewById<Button>(R.id.removeInvitationButton)) {
            visibility = View.VISIBLE
            setOnClickListener {
              // Needs both the group id and the invitation token; if either is missing, the tap
              // does nothing.
              val groupId = data.groupId ?: return@setOnClickListener
              val requestToken = data.request?.token ?: return@setOnClickListener
              store.dispatch(
                  GroupsRequests.RemovePendingInvitation(
                      requestToken,
                      groupId
                  )
              )
            }
          }
        }
        // Nothing extra; the row keeps only the fields filled above.
        Mode.STATS -> {

        }
        Mode.GROUP_REQUEST -> {

          with(view.findViewById<RelativeLayout>(R.id.rootLayout)) {
            setSelectableBackground()

            if (data.clickHandler != null) {
              view.findViewById<RelativeLayout>(R.id.rootLayout).setOnClickListener {
                val selectedUserId = data.searchResult?.id ?: data.userId ?:
                    data.user?.id ?: return@setOnClickListener
                data.clickHandler?.invoke(view.context, selectedUserId)
              }
            }
          }

          val acceptButton = view.findViewById<Button>(R.id.acceptGroupButton)
          val declineButton = view.findViewById<Button>(R.id.declineGroupButton)
          acceptButton.visibility = View.VISIBLE
          declineButton.visibility = View.VISIBLE
          acceptButton.setOnClickListener {
            val groupId = data.groupId ?: return@setOnClickListener
            val requestToken = data.request?.token ?: return@setOnClickListener
            // data.user, not the store's signed-in user, is the user passed to the accept request.
            val currentUser = data.user ?: return@setOnClickListener
            store.dispatch(
                GroupsRequests.AcceptGroupRequest(
                    currentUser,
                    requestToken,
                    groupId
                )
            )
          }
          declineButton.setOnClickListener {
            val groupId = data.groupId ?: return@setOnClickListener
            val requestToken = data.request?.token ?: return@setOnClickListener
            // The request's type is sent along with the token and group id.
            store.dispatch(
                GroupsRequests.DeclineGroupRequest(requestToken, groupId, data.request.type)
            )
          }

        }
      }

      // The default 0 means no colour, so the cell keeps the cleared background.
      if (data.backgroundColorResId != 0) {
        view.setBackgroundColor(ContextCompat.getColor(view.context, data.backgroundColorResId))
      }

    }

    /**
     * Default clickHandler target; hands the context and id to openUser.
     */
    fun defaultOnClick(context: Context, userId: String) {
      openUser(context, userId)
    }
  }




}
