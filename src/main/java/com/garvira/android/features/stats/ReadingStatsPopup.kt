/*
 * Shows a popup with one user's reading statistics for a single date, kept current through a store
 * subscription. On each state change, Props.fromState reduces the app state to a Props snapshot,
 * and renderStats writes it into the inflated layout. It shows reading minutes, three counters,
 * page-goal progress with a ring colour, and a goal-status message. The popup and connection
 * fields hold the current window and subscription: show replaces both, and dismissal ends the
 * subscription.
 */
package com.garvira.android.features.stats

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.extensions.applyDefaults
import com.garvira.android.extensions.setOptionalText
import com.garvira.android.extensions.showAtAnchor
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.CircularProgressView
import com.garvira.android.ui.GarviraTextView
import java.text.NumberFormat
import java.util.Calendar
import kotlin.math.roundToInt

class ReadingStatsPopup(
    private val lifecycleOwner: LifecycleOwner,
    private val userId: String,
    private val date: Calendar
) : AppComponent {

    /**
     * Each field is null when the user, objectives, statistics or matching range entry is missing,
     * which the labels show differently from zero.
     */
    private data class Props(
        val pageGoal: Int?,
        val readingTimeSeconds: Double?,
        val pageReadCount: Int?,
        val annotationCount: Int?,
        val highlightCount: Int?,
        val reactionCount: Int?
    ) {
        companion object {
            /**
             * The range key is built with the same date as start and end, so only that one day's
             * entry is read. Summing an empty reading list yields 0, not null.
             */
            fun fromState(state: AppState, userId: String, date: Calendar): Props {
                val statistics = state.users.statistics[userId]
                val dateRangeKey = ReadingStatistics.getRangeKey(date, date)
                val dateRange = statistics?.readingStatistics?.get(dateRangeKey)
                val user = state.users.objects[userId]
                val objectives = user?.readingObjectives
                return Props(
                    pageGoal = objectives?.pageCount,
                    readingTimeSeconds = dateRange?.reading?.sumOf { it.readingTimeSeconds },
                    pageReadCount = dateRange?.let { i -> i.reading?.sumOf { it.pagesRead } },
                    annotationCount = dateRange?.reading?.sumOf { it.annotations },
                    highlightCount = dateRange?.reading?.sumOf { it.highlights },
                    reactionCount = dateRange?.reading?.sumOf { it.reactions }
                )
            }
        }
    }

    private var popup: PopupWindow? = null
    private var storeConnection: StoreConnection? = null

    private fun renderStats(
        rootView: View,
        props: Props
    ) {
        val numberFormat = NumberFormat.getInstance()
        // Seconds are rounded to whole minutes, for example 130 s gives 2.17, which rounds to 2.
        val timeInMinutes = props.readingTimeSeconds?.let { (it / 60).roundToInt() }
        rootView.findViewById<TextView>(R.id.readingTimeLabel)
            .setOptionalText(timeInMinutes?.let { numberFormat.format(it) })
        // With no reading time, the unit plural is chosen for 0.
        rootView.findViewById<TextView>(R.id.readingTimeUnitLabel)
            .setText(rootView.resources.getQuantityString(R.plurals.continue_reading_minutes, timeInMinutes ?: 0))

        rootView.findViewById<TextView>(R.id.annotationCountLabel).apply {
            CounterLabels.bindCounter(this, props.annotationCount)
        }
        rootView.findViewById<TextView>(R.id.highlightCountLabel).apply {
            CounterLabels.bindCounter(this, props.highlightCount)
        }
        rootView.findViewById<TextView>(R.id.reactionCountLabel).apply {
            CounterLabels.bindCounter(this, props.reactionCount)
        }

        // Partial progress is kept below a full ring until the goal is reached
        val (pageCount, progress) = if (props.pageGoal != null && props.pageGoal > 0 && props.pageReadCount != null) {
            if (props.pageReadCount < props.pageGoal) {
                // A goal of 20 pages with 10 read gives 10 × 0.97 / 20 = 0.485.
                props.pageGoal to ((props.pageReadCount * 0.97f) / props.pageGoal)
            } else {
                props.pageGoal to 1.0f
            }
        } else {
            null to 0f
        }

        when {
            // pageCount is non-null only when pageReadCount was checked non-null, so the assertion
            // holds. With no goal, the ring's indicator is left unchanged.
            pageCount != null && props.pageReadCount!! < pageCount -> {
                rootView.findViewById<CircularProgressView>(R.id.pageGoalProgress).apply {
                    setIndicatorResource(R.drawable.group_reading_pb_ring_red)
                }
            }
            pageCount != null -> {
                rootView.findViewById<CircularProgressView>(R.id.pageGoalProgress).apply {
                    setIndicatorResource(R.drawable.group_reading_pb_ring)
                }
            }
        }

        val progressView = rootView.findViewById<CircularProgressView>(R.id.pageGoalProgress)
        progressView.animateProgress(progress, duration = 200)

        rootView.findViewById<TextView>(R.id.pageCounterLabel)
            .setOptionalText(props.pageReadCount?.let { numberFormat.format(it) })
        // With a goal, the label formats the goal count. Without one, it falls back to a plural
        // chosen by the pages read. If both are null, it gets null.
        rootView.findViewById<TextView>(R.id.pageGoalLabel)
            .setOptionalText(props.pageGoal?.let { pageCount ->
                rootView.resources.getQuantityString(R.plurals.pages_goal, pageCount, pageCount)
            } ?: props.pageReadCount?.let { pageCount ->
                rootView.resources.getQuantityString(R.plurals.pages_goal_empty, pageCount)
            })

        // The status text follows the same branches as the ring colour. Any date other than today
        // uses the "yesterday" wording, and with no goal the text is null.
        rootView.findViewById<GarviraTextView>(R.id.goalStatusLabel).text = when {
            pageCount != null && props.pageReadCount!! < pageCount -> {
                rootView.resources.getString(
                    if (DateUtils.isToday(date.timeInMillis)) {
                        R.string.user_stats_user_goal_not_met_progress_today
                    } else {
                        R.string.user_stats_user_goal_not_met_progress_yesterday
                    }
                )
            }
            pageCount != null -> {
                rootView.resources.getString(
                    if (props.pageReadCount == pageCount) {
                        R.string.user_stats_user_goal_met
                    } else {
                        R.string.user_stats_user_goal_exceeded
                    }
                )
            }
            else -> null
        }
    }

    /**
     * The subscription is always ended, but popup is cleared only if it still refers to the
     * dismissed window, so an older window's dismissal leaves a newer reference intact.
     */
    private fun onPopupDismissed(popupWindow: PopupWindow) {
        storeConnection?.terminate()
        storeConnection = null
        if (popup == popupWindow) {
            popup = null
        }
    }

    /**
     * Tears down any previous subscription and window first, so at most one popup from this
     * instance is tracked at a time.
     */
    fun show(anchor: View) {
        storeConnection?.terminate()
        popup?.dismiss()

        // Inflated without a parent because the PopupWindow hosts it.
        val layout = LayoutInflater.from(anchor.context).inflate(R.layout.view_statistics_dialog, null)

        // Each render call gets the new props and ignores the previous ones, repainting the whole
        // layout.
        storeConnection = store.connect(
            owner = lifecycleOwner,
            mapStateToProps = { state -> Props.fromState(state, userId, date) },
            render = { next, _ -> renderStats(layout, next) }
        )
        popup = PopupWindow(
            /* contentView = */ layout,
            /* width = */ ViewGroup.LayoutParams.WRAP_CONTENT,
            /* height = */ ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            animationStyle = android.R.style.Animation_Dialog
            // Clipping is disabled, so the window may extend past the screen edges.
            isClippingEnabled = false
            applyDefaults()
            elevation = anchor.resources.getDimension(R.dimen.margin_min)
            // The window passes itself so onPopupDismissed can compare it with the current popup.
            setOnDismissListener { onPopupDismissed(this) }
            showAtAnchor(
                anchor,
                anchor.resources.getDimensionPixelSize(R.dimen.curated_view_and_book_page_card_width),
                anchor.resources.getDimensionPixelSize(R.dimen.expandable_rich_desc_footer_height)
            )
        }
    }
}
