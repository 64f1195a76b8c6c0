/*
 * Shows today's reading statistics for one user as a cell connected to app state. mapStateToProps
 * finds that user's entries for today's key, sums them into minutes, pages, annotations,
 * highlights and reactions, and adds the account type, objectives and whether the user is the
 * signed-in one. render then shows one of two panels. The goal counter, with a progress ring and
 * counts, appears when pages were read and a page objective exists. Otherwise a prompt panel
 * appears. Only the current user gets the goal buttons that open the objective selector, and
 * unbind clears every listener render may have set.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.garvira.android.R
import com.garvira.android.extensions.getSupportFragmentManager
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.features.user.fragments.PageCountObjectiveSelectorFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.CircularProgressView
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.ConnectedCell
import app.markup.StringFormatter
import app.core.RichTextHelper
import java.text.NumberFormat
import kotlin.math.roundToInt

class ReadingStatisticsWidget(
  owner: LifecycleOwner,
  private val userId: String,
  private val onWidgetClicked: (Context.() -> Unit)? = null
) : ConnectedCell<ReaderStatsProps>(owner, R.layout.widget_reading_statistics) {

  init {
    // The id pairs a fixed name with userId, so widgets for different users get different ids.
    id("ReadingStatisticsWidget", userId)
  }

  private fun dispatchWidgetClick(view: View) {
    onWidgetClicked?.invoke(view.context)
  }

  /**
   * itemView is the cell root, and its context supplies the fragment manager; the clicked button
   * view is not used.
   */
  private fun showObjectiveSelector(itemView: View, view: View) {
    PageCountObjectiveSelectorFragment.newInstance(
        "Card").show(itemView.context.getSupportFragmentManager(), null)
  }

  override fun unbind(view: View) {
    view.setOnClickListener(null)
    view.findViewById<ImageButton>(R.id.dailyGoalMenuButton).setOnClickListener(null)
    view.findViewById<ImageButton>(R.id.dailyGoalEditButton).setOnClickListener(null)
    super.unbind(view)
  }

  override fun mapStateToProps(state: AppState): ReaderStatsProps {
    val statistics = state.users.statistics[userId]
    // This is null when the user has no statistics or no entry for today, and then every summed
    // value below is null too.
    val readingStatistics = statistics?.readingStatistics?.get(
        ReadingStatistics.getTodayKey())?.reading
    val isCurrentUser = userId == state.auth.id
    val user = state.users.objects[userId]
    val isTeacher = user?.accountType == AccountType.TEACHER
    val readingObjectives = user?.readingObjectives
    return ReaderStatsProps(
        isCurrentUser = isCurrentUser,
        isTeacher = isTeacher,
        readingObjectives = readingObjectives,
        readingTimeMinutes = readingStatistics?.fold(0.0) { acc, s ->
          val minutes = s.readingTimeSeconds / 60.0
          acc + minutes
        }?.roundToInt(),
        pagesRead = readingStatistics?.fold(0) { acc, s -> acc + s.pagesRead },
        annotationCount = readingStatistics?.fold(0) { acc, s -> acc + s.annotations },
        highlightCount = readingStatistics?.fold(0) { acc, s -> acc + s.highlights },
        reactionCount = readingStatistics?.fold(0) { acc, s -> acc + s.reactions },
        isOffline = state.ui.isOffline)
  }

  override fun render(props: ReaderStatsProps, previousProps: ReaderStatsProps?, view: View) {
    // Without a callback the root is made non-clickable, so a recycled view cannot keep an old
    // handler.
    if (onWidgetClicked != null) {
      view.setOnClickListener { dispatchWidgetClick(it) }
    } else {
      view.run {
        setOnClickListener(null)
        isClickable = false
      }
    }

    val pageCountObjective = props.readingObjectives?.pageCount

    // Both goal buttons share the same visibility and handler, decided by isCurrentUser.
    listOf(view.findViewById<ImageButton>(R.id.dailyGoalMenuButton),
        view.findViewById<ImageButton>(R.id.dailyGoalEditButton)).forEach {
      if (props.isCurrentUser) {
        it.setOnClickListener { v -> showObjectiveSelector(view, v) }
        it.visibility = View.VISIBLE
      } else {
        it.setOnClickListener(null)
        it.visibility = View.GONE
      }
    }

    val pagesRead = props.pagesRead
    // The counter panel needs a positive page count and a page objective. Zero pages, no
    // statistics or no objective all fall through to the prompt panel.
    if (pagesRead != null && pageCountObjective != null && pagesRead > 0) {
      val pageCountFraction =
        if (pagesRead == pageCountObjective) {
          view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).setBackgroundResource(R.drawable.bg_daily_goal_done)
          view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).visibility = View.VISIBLE
          view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).visibility = View.GONE
          view.findViewById<GarviraTextView>(R.id.goalStatusLabel).let {
            it.text = view.resources.getString(if (props.isTeacher) R.string.daily_goal_reached_teacher else R.string.daily_goal_reached)
          }

          1f
        } else if (pagesRead > pageCountObjective) {
          view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).setBackgroundResource(R.drawable.bg_daily_goal_done)
          view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).visibility = View.VISIBLE
          view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).visibility = View.GONE
          view.findViewById<GarviraTextView>(R.id.goalStatusLabel).let {
            it.text = view.resources.getString(R.string.daily_goal_exceeded)
          }

          // Past the goal the fraction exceeds 1, so 30 pages of 20 gives 1.5.
          pagesRead.toFloat() / pageCountObjective
        } else {
          view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).visibility = View.VISIBLE
          view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).visibility = View.GONE
          view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).setBackgroundResource(R.drawable.bg_daily_goal_progress)
          view.findViewById<GarviraTextView>(R.id.goalStatusLabel).let {
            it.text = view.resources.getString(R.string.daily_goal_in_progress)
          }

          // While below the goal the fraction is scaled by 0.97, so it stays under 1. For example,
          // 19 of 20 pages gives about 0.92.
          pagesRead * 0.97f / pageCountObjective
        }

      view.findViewById<CircularProgressView>(R.id.pageGoalProgress).run {
        animateProgress(pageCountFraction, duration = 150)
      }

      view.findViewById<TextView>(R.id.readingTimeLabel).let {
        it.text =
            props.readingTimeMinutes?.run {
              // Numbers are formatted with the default locale's grouping.
              NumberFormat.getInstance().format(this)
            } ?: "-"
      }

      view.findViewById<TextView>(R.id.readingTimeUnitLabel).let {
        // The plural form follows the minute count, or 0 when absent. The format argument is
        // blank, and trimming leaves only the unit words.
        it.text = view.resources.getQuantityString(R.plurals.minutes, props.readingTimeMinutes ?: 0, "").trim()
      }

      view.findViewById<TextView>(R.id.pageCountLabel).let {
        it.text = NumberFormat.getInstance().format(pagesRead)
      }

      view.findViewById<TextView>(R.id.pageGoalLabel).let {
        // The objective selects the plural form and is also the number shown in it.
        it.text = view.resources.getQuantityString(R.plurals.pages_goal, pageCountObjective, pageCountObjective)
      }

      CountTextUtils.bindCount(view.findViewById<TextView>(R.id.annotationCountLabel), props.annotationCount)
      CountTextUtils.bindCount(view.findViewById<TextView>(R.id.highlightCountLabel), props.highlightCount)
      CountTextUtils.bindCount(view.findViewById<TextView>(R.id.reactionCountLabel), props.reactionCount)
    } else {
      // The prompt panel replaces the counter, and here pageCountObjective may be null when it is
      // passed into the prompt text.
      view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).visibility = View.GONE
      view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).visibility = View.VISIBLE
      view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).setBackgroundResource(R.drawable.bg_daily_goal_infos)
      view.findViewById<GarviraTextView>(R.id.dailyGoalPromptLabel).let {
        val textResId = if (props.isTeacher) R.string.daily_goal_prompt_teacher else R.string.daily_goal_prompt

        it.text = (StringFormatter.format(view.context, textResId, RichTextHelper(
            view.context),
            pageCountObjective))
      }

      // The animation is looked up by a fixed character; the asset path is null when the library
      // has no match.
      view.findViewById<LottieAnimationView>(R.id.readmojiAnimation)
          .setAnimation(ReadmojiLibrary.findByChar("\uDBC0\uDC01")?.assetPath)
    }
  }
}
