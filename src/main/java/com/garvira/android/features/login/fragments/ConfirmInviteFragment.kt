/*
 * Shows a login-flow screen where a signed-in user confirms an invite to a course or a school,
 * driven entirely by app state from a rekotlin store. In onCreate, connect receives a mapper
 * (Props.fromState) and render, and render gets both the new and the previous Props. render
 * fetches the invited course whenever its id changes. It shows shimmer placeholders until both
 * invite and user exist, then draws a student or teacher mismatch screen or the invite itself.
 * Buttons either dispatch store actions (redeem the invite, or log out and return to the login
 * selector) or open the course or school and finish the activity.
 */
package com.garvira.android.features.login.fragments

import org.rekotlin.Action
import analytics.accountTypeAnalyticsName
import app.core.AppHolder
import app.core.RichTextHelper
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.R
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.stopShimmer
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.Invite
import com.garvira.android.models.User
import com.garvira.android.ui.BlockTextView
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import app.markup.getMarkupText as getStyledString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * Every view is looked up through requireView on each use and nothing is cached, so the render
 * methods may only run while the fragment has a view.
 */
class ConfirmInviteFragment : BaseLoginFragment() {

    override fun getInitialAction(): Action = AuthActions.ShowConfirmInvite

    /**
     * All fields default to null, and a null invite or user means the screen is still loading.
     * isAlreadyMember has three states: true, false, or null when membership is unknown or the
     * invite targets neither a course nor a school.
     */
    private data class Props(
        val invite: Invite? = null,
        val user: User? = null,
        val course: Course? = null,
        val isAlreadyMember: Boolean? = null
    ) {
        companion object {
            fun fromState(state: AppState): Props {
                val invite = state.auth.invite
                // The course comes from the loaded courses map by the invite's course id, so it
                // stays null until the course is in state, which is what render's Fetch is
                // dispatched for.
                val course = state.courses.courses[state.auth.invite?.action?.course?.courseId]
                // The school is looked up only to read membership; it is not put into Props, and
                // the school name and images are later read from the invite itself.
                val school = state.schools.schools[state.auth.invite?.action?.school?.id]
                val user = state.currentUser

                // The course is checked before the school, so an invite that carries both uses
                // course membership. For example, a course invite whose course is not loaded yet
                // gives null, and one whose course has me.member = true gives true.
                val isAlreadyMember = when {
                    invite?.action?.course != null -> course?.me?.member
                    invite?.action?.school != null -> school?.me?.member
                    else -> null
                }

                return Props(
                    invite = invite,
                    user = user,
                    course = course,
                    isAlreadyMember = isAlreadyMember
                )
            }
        }
    }

    private fun renderInvite(props: Props) {
        // These are guards only: render calls this method just when both values are non-null, and
        // an early return here leaves the views untouched.
        val invite = props.invite ?: return
        val user = props.user ?: return

        // render avatar
        user.image?.let { userImage ->
            requireView().findViewById<CircleImageView>(R.id.headerImage).apply {
                // The image loads immediately only once the view has a real size and no layout is
                // pending. Otherwise width would be 0 and the URL would ask for a zero-width
                // image.
                if (width > 0 && height > 0 && !isLayoutRequested) {
                    AppHolder.imageLoader
                        .load(ImageUrls.withWidth(userImage, width))
                        .placeholder(R.color.transparent)
                        .into(this)
                } else {
                    // The load is deferred to the first layout change, when the view has been
                    // measured and width is known.
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // The listener is removed first so that later layout passes do not
                            // reload the avatar.
                            v.removeOnLayoutChangeListener(this)

                            // Here width resolves to the avatar view from the apply receiver, not
                            // to the listener's coordinate parameters, so it is the measured width
                            // at this point.
                            AppHolder.imageLoader
                                .load(ImageUrls.withWidth(userImage, width))
                                .placeholder(R.color.transparent)
                                .into(this@apply)
                        }
                    })
                }
            }
        }
        requireView().findViewById<TextView>(R.id.i2DTitle).apply {
            text = getString(R.string.hi_password_no_exclamation, user.name)

            visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.i2DDetails).apply {
            // Comparing with true folds null into the confirm branch. An invite whose course has
            // not been fetched yet therefore shows the confirm text until membership becomes
            // known.
            text = when (props.isAlreadyMember == true) {
                true -> {
                    when {
                        // Course is checked before school here as well, matching the order in
                        // fromState.
                        invite.action.course != null -> {
                            getString(R.string.already_member_of_this_class)
                        }
                        invite.action.school != null -> {
                            getString(R.string.already_member_of_this_library)
                        }
                        else -> ""
                    }
                }
                else -> when {
                    invite.action.course != null -> {
                        // The course name and then the user name are passed as format arguments,
                        // and their order must match the placeholders in the string resource.
                        getString(R.string.confirm_you_would_like_to_invite_you_to_class, invite.action.course.name, user.name)
                    }
                    invite.action.school != null -> {
                        getString(R.string.confirm_you_would_like_to_invite_you_to_library, invite.action.school.name, user.name)
                    }
                    else -> ""
                }
            }

            visibility = View.VISIBLE
        }

        when {
            // The cover and avatar images load only once props.course has arrived from the fetch.
            // The course name comes from the invite, so it shows at once.
            invite.action.course != null -> {
                props.course?.let { course ->
                    requireView().findViewById<ImageView>(R.id.targetCoverImage).apply {
                        if (width > 0 && height > 0 && !isLayoutRequested) {
                            // The cover URL is sized by the view's height, while the avatars below
                            // are sized by width.
                            AppHolder.imageLoader
                                .load(ImageUrls.withHeight(course.coverUrlOrDefault, height))
                                .into(this)
                        } else {
                            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    v.removeOnLayoutChangeListener(this)

                                    AppHolder.imageLoader
                                        .load(ImageUrls.withHeight(course.coverUrlOrDefault, height))
                                        .into(this@apply)
                                }
                            })
                        }

                    }
                    requireView().findViewById<CircleImageView>(R.id.courseAvatarImage).apply {
                        if (width > 0 && height > 0 && !isLayoutRequested) {
                            AppHolder.imageLoader
                                .load(ImageUrls.withWidth(course.imageUrlOrDefault, width))
                                .into(this)
                        } else {
                            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    v.removeOnLayoutChangeListener(this)

                                    AppHolder.imageLoader
                                        .load(ImageUrls.withWidth(course.imageUrlOrDefault, width))
                                        .into(this@apply)
                                }
                            })
                        }
                    }
                }
                // One layout serves both invite kinds, so each branch shows its own views and
                // hides, or cancels loads for, the other kind's views.
                requireView().findViewById<CircleImageView>(R.id.courseAvatarImage).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.i2DCircleName).text = invite.action.course.name

                // Any pending load into the school avatar is cancelled before that view is hidden.
                AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.schoolAvatarImage))
                requireView().findViewById<ImageView>(R.id.schoolAvatarImage).visibility = View.GONE

                requireView().findViewById<View>(R.id.i2DSchoolLabel).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.i2DRectangleName).visibility = View.GONE

                requireView().findViewById<ConstraintLayout>(R.id.i2DBottomBar).visibility = View.VISIBLE
            }
            // No fetch is needed in the school branch, because cover, avatar and name all come
            // from the school object embedded in the invite.
            invite.action.school != null -> {
                requireView().findViewById<ImageView>(R.id.targetCoverImage).apply {
                    // This uses the same size check and one-shot layout listener as the course
                    // cover.
                    if (width > 0 && height > 0 && !isLayoutRequested) {
                        AppHolder.imageLoader
                            .load(ImageUrls.withHeight(invite.action.school.coverUrlOrDefault, height))
                            .into(this)
                    } else {
                        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                v.removeOnLayoutChangeListener(this)

                                AppHolder.imageLoader
                                    .load(ImageUrls.withHeight(invite.action.school.coverUrlOrDefault, height))
                                    .into(this@apply)
                            }
                        })
                    }
                }
                // The school avatar uses a transparent placeholder while it loads, as the user
                // avatar does.
                requireView().findViewById<ImageView>(R.id.schoolAvatarImage).apply {
                    if (width > 0 && height > 0 && !isLayoutRequested) {
                        AppHolder.imageLoader
                            .load(ImageUrls.withWidth(invite.action.school.imageUrlOrDefault, width))
                            .placeholder(R.color.transparent)
                            .into(this)
                    } else {
                        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                v.removeOnLayoutChangeListener(this)

                                AppHolder.imageLoader
                                    .load(ImageUrls.withWidth(invite.action.school.imageUrlOrDefault, width))
                                    .placeholder(R.color.transparent)
                                    .into(this@apply)
                            }
                        })
                    }
                }
                requireView().findViewById<View>(R.id.i2DSchoolLabel).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.i2DCircleName).text = invite.action.school.name

                requireView().findViewById<TextView>(R.id.i2DRectangleName).visibility = View.VISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.i2DBottomBar).visibility = View.VISIBLE

                AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.courseAvatarImage))
                requireView().findViewById<CircleImageView>(R.id.courseAvatarImage).visibility = View.GONE
            }
            else -> {
                // For an invite with neither a course nor a school, pending image loads are
                // cancelled and the bottom bar is hidden. The visibility of the other views is
                // left unchanged.
                AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.targetCoverImage))
                AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.schoolAvatarImage))

                AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.courseAvatarImage))

                requireView().findViewById<ConstraintLayout>(R.id.i2DBottomBar).visibility = View.GONE
            }
        }

        // This is the same true-or-not split as the details text: members get a single go-to
        // button, and everyone else gets confirm and use-another-account buttons.
        when (props.isAlreadyMember == true) {
            true -> {
                when {
                    invite.action.course != null -> {
                        requireView().findViewById<Button>(R.id.i2DPrimaryBtn).apply {
                            text = getString(R.string.go_to_class)
                            setOnClickListener {
                                // The activity is finished right after opening the target, so the
                                // user does not come back to this invite screen.
                                this@ConfirmInviteFragment.context?.let { it.openCourse(invite.action.course.courseId) }
                                activity?.finish()
                            }
                        }
                    }
                    // This branch requires the school id, not just the school, because openSchool
                    // is called with it. If neither branch matches, the button keeps whatever text
                    // and listener it had before.
                    invite.action.school?.id != null -> {
                        requireView().findViewById<Button>(R.id.i2DPrimaryBtn).apply {
                            text = getString(R.string.go_to_library)
                            setOnClickListener {
                                this@ConfirmInviteFragment.context?.let { openSchool(it, invite.action.school.id) }
                                activity?.finish()
                            }
                        }
                    }
                }

                // The primary button is made visible after the branch, whichever branch matched.
                requireView().findViewById<Button>(R.id.i2DPrimaryBtn).visibility = View.VISIBLE

                requireView().findViewById<Button>(R.id.i2DSecondaryBtn).visibility = View.GONE
            }
            false -> {
                requireView().findViewById<Button>(R.id.i2DPrimaryBtn).apply {
                    // The label goes through the markup helper instead of plain getString, so the
                    // string resource can carry styling.
                    text = getStyledString(R.string.looks_good, RichTextHelper(requireContext()))
                    setOnClickListener {
                        // Tracker
                        eventReporter.logEvent(
                            "Onboarding - Account Confirmation",
                            mapOf(
                                "kind" to user.accountType?.accountTypeAnalyticsName()
                            )
                        )

                        // The click only dispatches the redeem request; nothing on screen changes
                        // here, and any update must arrive through new state and render.
                        store.dispatch(
                            AuthRequests.RedeemInvite(invite)
                        )
                    }

                    visibility = View.VISIBLE
                }

                requireView().findViewById<Button>(R.id.i2DSecondaryBtn).apply {
                    setOnClickListener {
                        // Tracker
                        eventReporter.logEvent("Onboarding - Use Another Account")

                        // Logout is dispatched before the selector is shown, and the same pair of
                        // dispatches is used by both mismatch screens.
                        store.dispatch(AuthActions.Logout())
                        store.dispatch(AuthActions.ShowEduLoginSelector)
                    }

                    visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * This replaces the header avatar with an info icon and shows fixed texts. The bottom bar and
     * the secondary button are not touched, so they keep their current state.
     */
    private fun renderStudentMismatch() {
        requireView().findViewById<CircleImageView>(R.id.headerImage).setImageResource(R.drawable.ic_info)

        requireView().findViewById<TextView>(R.id.i2DTitle).apply {
            text = getString(R.string.already_part_of_a_different_account)

            visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.i2DDetails).apply {
            text = getString(R.string.for_other_students_to_log_in)
            visibility = View.VISIBLE
        }
        // The only way out of this screen is to log out and go back to the login selector.
        requireView().findViewById<Button>(R.id.i2DPrimaryBtn).apply {
            text = getString(R.string.back_to_log_in_selection)
            setOnClickListener {
                store.dispatch(AuthActions.Logout())
                store.dispatch(AuthActions.ShowEduLoginSelector)
            }

            visibility = View.VISIBLE
        }
    }

    /**
     * This mirrors renderStudentMismatch with teacher-specific texts and button label.
     */
    private fun renderTeacherMismatch() {
        requireView().findViewById<CircleImageView>(R.id.headerImage).setImageResource(R.drawable.ic_info)
        
        requireView().findViewById<TextView>(R.id.i2DTitle).apply {
            text = getString(R.string.already_part_of_a_different_account)

            visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.i2DDetails).apply {
            text = getString(R.string.for_other_teachers_to_log_in)

            visibility = View.VISIBLE
        }

        requireView().findViewById<Button>(R.id.i2DPrimaryBtn).apply {
            text = getString(R.string.back_to_log_in_selection_teacher)
            setOnClickListener {
                store.dispatch(AuthActions.Logout())
                store.dispatch(AuthActions.ShowEduLoginSelector)
            }

            visibility = View.VISIBLE
        }
    }

    /**
     * render is handed the previous Props, which is null on the first call, so it can tell when
     * the invited course has changed.
     */
    private fun render(props: Props, oldProps: Props?) {
        // The course is fetched only when its id differs from the last one. For example, old null
        // and new "c1" dispatches Fetch, a second state with "c1" dispatches nothing, and a change
        // to null dispatches nothing.
        if (props.invite?.action?.course?.courseId != oldProps?.invite?.action?.course?.courseId) {
            props.invite?.action?.course?.courseId?.let {
                store.dispatch(CoursesRequests.Fetch(it))
            }
        }

        val invite = props.invite
        val user = props.user
        // With both invite and user present, the shimmer stops and the placeholder blocks are
        // hidden before any content is drawn.
        if (invite != null && user != null) {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerContainer).stopShimmer()
            requireView().findViewById<BlockTextView>(R.id.i2DTitlePlaceholder).visibility = View.GONE
            requireView().findViewById<BlockTextView>(R.id.i2DDetailsPlaceholder).visibility = View.GONE

            when {
                // invite for a student account but the user isn't a student
                invite.action.type == "student" && user.accountType != AccountType.STUDENT -> {
                    renderStudentMismatch()
                }
                // invite for a teacher account but the user isn't a teacher
                invite.action.type == "teacher" && user.accountType != AccountType.TEACHER -> {
                    renderTeacherMismatch()
                }
                else -> {
                    renderInvite(props)
                }
            }
        } else {
            // In the loading state, any pending avatar load is cancelled and the image is cleared,
            // so a previous user's avatar does not stay on screen.
            AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.headerImage))
            requireView().findViewById<CircleImageView>(R.id.headerImage).setImageResource(R.color.transparent)

            requireView().findViewById<TextView>(R.id.i2DTitle).visibility = View.GONE
            requireView().findViewById<BlockTextView>(R.id.i2DTitlePlaceholder).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.i2DDetails).visibility = View.GONE
            requireView().findViewById<BlockTextView>(R.id.i2DDetailsPlaceholder).visibility = View.VISIBLE

            requireView().findViewById<ConstraintLayout>(R.id.i2DBottomBar).visibility = View.GONE

            requireView().findViewById<Button>(R.id.i2DPrimaryBtn).visibility = View.GONE
            // Click listeners are removed so that a button tapped while loading cannot act on an
            // invite from earlier state.
            requireView().findViewById<Button>(R.id.i2DPrimaryBtn).setOnClickListener(null)
            requireView().findViewById<Button>(R.id.i2DSecondaryBtn).visibility = View.GONE
            requireView().findViewById<Button>(R.id.i2DSecondaryBtn).setOnClickListener(null)

            // The shimmer restarts every time the screen falls back to the loading state.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerContainer).startShimmer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription is set up in onCreate; the mapper builds Props from the whole AppState,
        // and render receives them.
        connect(store, this, { Props.fromState(it) }, ::render)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated with attachToRoot false, since the fragment framework attaches it
        // to the container itself.
        return inflater.inflate(R.layout.i2d_universal_2, container, false)
    }

    /**
     * Only the base implementation runs here; this class releases nothing of its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // enables clipping
        view.findViewById<ImageView>(R.id.targetCoverImage).apply {
            // The outline is taken from the view's background drawable, so with clipping on, the
            // cover image takes that background's shape.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }
    }
}
