/*
 * Maps the store's state to three counts and the tab the third count opens, then binds them to the
 * row's stats views. mapStateToProps reads the user by userId. render reads only the props, so
 * every shown value and every tap target is settled before rendering.
 */
package profile

import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import com.garvira.android.R
import com.garvira.android.features.user.fragments.UserFragment.UserTab
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.StatsView

/**
 * The Stats row of a profile: the user's books, highlights and followers (classmates, or students
 * for a teacher, in the education product), from the counts the profile tab fetches. Tapping a
 * count opens its tab of the user screen.
 */
class TabsEpoxyModel(
    private val userId: String,
    owner: LifecycleOwner,
    private val selectTab: ((UserTab) -> Unit)?,
) : StoreEpoxyModel<TabsEpoxyModel.Props>(owner, R.layout.model_profile_tabs) {

    init {
        // The model id includes userId, so rows for different users are told apart.
        id("TabsEpoxyModel", userId)
    }

    data class Props(
        val booksCount: Int?,
        val highlightsCount: Int?,
        val relationsCount: Int?,
        val relationsTab: UserTab,
    )

    override fun mapStateToProps(state: AppState): Props {
        val user = state.users.objects[userId]
        /**
         * The education product decides both which count fills the third stat and which tab it
         * opens.
         */
        val education = AppConfig.educationProduct.isEducation
        return Props(
            booksCount = user?.allFormsCount,
            highlightsCount = user?.annotationsCount,
            relationsCount = if (education) state.users.classmatesCounts[userId] else user?.followersCount,
            relationsTab = when {
                !education -> UserTab.FRIENDS
                // A teacher's third stat opens STUDENTS. Other education users, including one not
                // yet in the store, get CLASSMATES.
                user?.accountType == AccountType.TEACHER -> UserTab.STUDENTS
                else -> UserTab.CLASSMATES
            },
        )
    }

    override fun render(props: Props, oldProps: Props?, view: View) {
        // The label follows the tab chosen in mapStateToProps. FRIENDS, the non-education case,
        // falls to the followers label.
        val relationsLabel = when (props.relationsTab) {
            UserTab.STUDENTS -> R.string.classmates_list_student_list_title
            UserTab.CLASSMATES -> R.string.classmates_list_classmates_list_title
            else -> R.string.user_label_followers
        }
        listOf(
            Triple(R.id.books_stat, props.booksCount, R.string.books) to UserTab.BOOKS,
            Triple(R.id.highlights_stat, props.highlightsCount, R.string.highlights) to UserTab.HIGHLIGHTS,
            Triple(R.id.relations_stat, props.relationsCount, relationsLabel) to props.relationsTab,
        ).forEach { (stat, tab) ->
            view.findViewById<StatsView>(stat.first).apply {
                // A missing count, such as for a user not yet in the store, shows as 0.
                showCounterWithLabel(stat.second ?: 0, stat.third)
                // The listener is replaced on every render. With a null selectTab, taps do
                // nothing.
                setOnClickListener { selectTab?.invoke(tab) }
            }
        }
    }
}
