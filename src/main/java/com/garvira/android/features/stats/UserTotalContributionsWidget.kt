/*
 * Store-bound Epoxy model showing one user's all-time contribution stats. mapStateToProps gathers
 * the "all-time" reading statistics, the signed-in id and the user object from AppState into
 * UserContributionsProps. render then writes those values into StatsView tiles and labels.
 * onViewInflated attaches click listeners whose targets never change. The new-books listener is
 * set in render because its target depends on whether this is the signed-in user.
 * UserContributionsProps defines value equality over all eleven of its fields.
 */
package com.garvira.android.features.stats

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setTextOrGone
import com.garvira.android.features.user.fragments.UserFragment.UserTab
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.StatsView
import java.text.NumberFormat
import kotlin.math.floor

class UserTotalContributionsWidget(
    owner: LifecycleOwner,
    private val userId: String
) : StoreEpoxyModel<UserTotalContributionsWidget.UserContributionsProps>(
    owner,
    R.layout.home_tab_my_profile_home_my_contributions_widget
) {

    init {
        // The id combines a fixed name with userId, so widgets for different users get distinct
        // ids.
        id("UserTotalContributionsWidget", this.userId)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        // The annotations, reactions and colour-highlight tiles all open the same highlights tab
        // of this user.
        view.findViewById<StatsView>(R.id.highlightsCard).setOnClickListener {
            view.context.openUser(this.userId, UserTab.HIGHLIGHTS)
        }
        view.findViewById<StatsView>(R.id.stickerReactionsTile).setOnClickListener {
            view.context.openUser(this.userId, UserTab.HIGHLIGHTS)
        }
        view.findViewById<StatsView>(R.id.colorHighlightsStat).setOnClickListener {
            view.context.openUser(this.userId, UserTab.HIGHLIGHTS)
        }
        // Goes to the Explore home tab no matter which user is shown.
        view.findViewById<StatsView>(R.id.librarySectionStat).setOnClickListener {
            view.context.navigateToHomeTab(HomeTab.EXPLORE)
        }
        view.findViewById<StatsView>(R.id.reviewsStat).setOnClickListener {
            view.context.openUser(this.userId, UserTab.REVIEWS)
        }
    }

    override fun mapStateToProps(state: AppState): UserContributionsProps {
        // Null when the user has no statistics entry or no "all-time" key, and then every
        // stats-derived prop below is null too.
        val stats =
            state.users.statistics[this.userId]?.readingStatistics?.get("all-time")
        val isCurrentUser = this.userId == state.auth.id
        // Null when the user object is not in state, which hides the days stat and its labels in
        // render.
        val daysOnGarvira = state.users.objects[this.userId]?.daysOnGarvira()
        // Counts from the reading list are summed per entry, and an empty list gives 0 rather than
        // null. Reading time sums the seconds as a Double, multiplies by 1000 to get milliseconds,
        // divides by 60000 and floors. For example, 150 s + 45 s = 195 s gives 195000 ms, then
        // 3.25, then 3 minutes.
        return UserContributionsProps(
            isCurrentUser = isCurrentUser,
            daysOnGarvira = daysOnGarvira,
            pagesReadCount = stats?.reading?.sumOf { it.pagesRead },
            booksReadCount = stats?.startedForms,
            readingTimeMinutes = stats?.reading?.sumOf { it.readingTimeSeconds.toDouble() }
                ?.times(1000L)?.div(60000L)?.let { floor(it).toInt() },
            annotationsCount = stats?.reading?.sumOf { it.annotations },
            reactionsCount = stats?.reading?.sumOf { it.reactions },
            colorHighlightsCount = stats?.reading?.sumOf { it.highlights },
            newBooksCount = stats?.collectedForms,
            libraryVisitsCount = stats?.bookstoreVisits,
            bookReviewsCount = stats?.reviews
        )
    }

    override fun render(props: UserContributionsProps, oldProps: UserContributionsProps?, view: View) {
        // The label beside the day count shares its visibility with daysOnGarvira being non-null.
        view.findViewById<StatsView>(R.id.daysOnGarviraStat).showCounter(props.daysOnGarvira)
        // Hidden together with the day count when daysOnGarvira is null.
        view.findViewById<TextView>(R.id.onGarviraLabel).visibility = when (props.daysOnGarvira != null) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        view.findViewById<StatsView>(R.id.pagesReadStat).showCounter(props.pagesReadCount)
        // The plural form is chosen from the book count, which is also the format argument. Null
        // is passed when the count is missing.
        view.findViewById<TextView>(R.id.inNBooksLabel).setTextOrGone(props.booksReadCount?.let { count ->
            view.resources.getQuantityString(R.plurals.books_read_tab_header, count, count)
        })
        // The minute total is turned back into whole hours with Long integer division, and
        // leftover minutes are dropped. For example, 135 minutes gives 8100000 / 3600000 = 2. It
        // is then formatted with the default locale's NumberFormat.
        view.findViewById<StatsView>(R.id.readingTimeStat).bind(StatsView.Data(
            counterText = props.readingTimeMinutes?.let { minutes ->
                view.resources.getString(
                    R.string.stats_readingTimeHoursMinutes_format,
                    NumberFormat.getInstance().format((minutes * 60000L) / 3600000L)
                )
            }
        ))
        view.findViewById<TextView>(R.id.inNDaysLabel).setTextOrGone(props.daysOnGarvira?.let { count ->
            view.resources.getQuantityString(R.plurals.stats_daysOnGarvira_subtitle, count, count)
        })
        view.findViewById<StatsView>(R.id.highlightsCard).showCounter(props.annotationsCount)
        view.findViewById<StatsView>(R.id.stickerReactionsTile).showCounter(props.reactionsCount)
        view.findViewById<StatsView>(R.id.colorHighlightsStat).showCounter(props.colorHighlightsCount)
        view.findViewById<StatsView>(R.id.newBooksStat).showCounter(props.newBooksCount)
        // Replaced on every render so the target follows the latest isCurrentUser: the My Books
        // home tab for the signed-in user, otherwise that user's Books tab.
        view.findViewById<StatsView>(R.id.newBooksStat).setOnClickListener {
            when (props.isCurrentUser) {
                true -> view.context.navigateToHomeTab(HomeTab.MY_BOOKS)
                false -> view.context.openUser(this.userId, UserTab.BOOKS)
            }
        }
        view.findViewById<StatsView>(R.id.librarySectionStat).showCounter(props.libraryVisitsCount)
        view.findViewById<StatsView>(R.id.reviewsStat).showCounter(props.bookReviewsCount)
    }

    /**
     * Nullable counts mean the data is not available in state, which is different from zero.
     */
    class UserContributionsProps(
        val isCurrentUser: Boolean,
        val daysOnGarvira: Int?,
        val pagesReadCount: Int?,
        val booksReadCount: Int?,
        val readingTimeMinutes: Int?,
        val annotationsCount: Int?,
        val reactionsCount: Int?,
        val colorHighlightsCount: Int?,
        val newBooksCount: Int?,
        val libraryVisitsCount: Int?,
        val bookReviewsCount: Int?
    ) {

        /**
         * Compares every field, so any change in any count makes the props unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserContributionsProps) return false
            if (isCurrentUser != other.isCurrentUser) return false
            if (daysOnGarvira != other.daysOnGarvira) return false
            if (pagesReadCount != other.pagesReadCount) return false
            if (booksReadCount != other.booksReadCount) return false
            if (readingTimeMinutes != other.readingTimeMinutes) return false
            if (annotationsCount != other.annotationsCount) return false
            if (reactionsCount != other.reactionsCount) return false
            if (colorHighlightsCount != other.colorHighlightsCount) return false
            if (newBooksCount != other.newBooksCount) return false
            if (libraryVisitsCount != other.libraryVisitsCount) return false
            if (bookReviewsCount != other.bookReviewsCount) return false
            return true
        }

        override fun hashCode(): Int {
            // Starts from 1 or 0 for the flag, and each null count adds 0 to the running 31-based
            // hash.
            var result = if (isCurrentUser) 1 else 0
            result = 31 * result + (daysOnGarvira?.hashCode() ?: 0)
            result = 31 * result + (pagesReadCount?.hashCode() ?: 0)
            result = 31 * result + (booksReadCount?.hashCode() ?: 0)
            result = 31 * result + (readingTimeMinutes?.hashCode() ?: 0)
            result = 31 * result + (annotationsCount?.hashCode() ?: 0)
            result = 31 * result + (reactionsCount?.hashCode() ?: 0)
            result = 31 * result + (colorHighlightsCount?.hashCode() ?: 0)
            result = 31 * result + (newBooksCount?.hashCode() ?: 0)
            result = 31 * result + (libraryVisitsCount?.hashCode() ?: 0)
            result = 31 * result + (bookReviewsCount?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Props(isCurrentUser=$isCurrentUser, daysOnGarvira=$daysOnGarvira, pagesReadCount=$pagesReadCount, " +
                "booksReadCount=$booksReadCount, readingTimeMinutes=$readingTimeMinutes, " +
                "annotationsCount=$annotationsCount, reactionsCount=$reactionsCount, " +
                "colorHighlightsCount=$colorHighlightsCount, newBooksCount=$newBooksCount, " +
                "libraryVisitsCount=$libraryVisitsCount, bookReviewsCount=$bookReviewsCount)"
        }
    }
}
