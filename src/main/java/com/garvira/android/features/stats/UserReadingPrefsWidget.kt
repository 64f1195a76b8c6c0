/*
 * Builds a user's reading-statistics block: three book counters with a "today" pill, a ring chart
 * and legend of favourite categories, a horizontal list of favourite authors, and a 24-bar chart
 * of reading by hour. mapStateToProps reduces AppState for one userId into an immutable Props
 * snapshot, and render passes that snapshot to four bind helpers that update the views.
 * onViewInflated sets chart styling and fixed click listeners once, so render only has to change
 * data and visibility. Throughout Props, a null field means the statistics are not loaded yet and
 * shows a loading state, while an empty list or map means loaded with nothing to show. The
 * favourites controller is the only mutable state; it is replaced when the author list changes and
 * dropped on bind and unbind.
 */
package com.garvira.android.features.stats

import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.garvira.android.R
import com.garvira.android.extensions.animateAlpha
import com.garvira.android.extensions.clearTime
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.getFloatDimension
import com.garvira.android.extensions.openHomeTab
import com.garvira.android.extensions.openShelf
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setStartDrawable
import com.garvira.android.extensions.withTint
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.Author
import com.garvira.android.models.ReadingCategoryPreferences
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Shelf
import com.garvira.android.ui.RoundedBarChartRenderer
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.BaseWidget
import com.garvira.android.ui.base.views.StatsView
import views.FavoriteAuthorData
import views.FavoriteAuthorModel
import java.text.NumberFormat
import java.util.GregorianCalendar
import kotlin.math.roundToInt

/**
 * Widget keyed by userId, so every value it reads from AppState is looked up under that id.
 */
class UserReadingPrefsWidget(owner: LifecycleOwner, private val userId: String) :
    BaseWidget<UserReadingPrefsWidget.Props>(owner, R.layout.block_user_reading_preferences) {

    /**
     * Holds the controller behind the favourite-authors RecyclerView adapter. bindFavoriteAuthors
     * replaces it and clearFavoriteAuthors sets it to null.
     */
    private var favoritesController: FavoriteAuthorsEpoxyController? = null

    /**
     * Ten pie slice colours. Both the chart and the legend pick a colour by entry index modulo
     * this list's size, so an eleventh category reuses the first colour.
     */
    private val pieColors = listOf(
        R.color.chart_color_set_2_l, R.color.chart_color_set_2_n, R.color.chart_color_set_2_p,
        R.color.chart_color_set_2_r, R.color.chart_color_set_2_t,
        R.color.chart_color_set_2_k, R.color.chart_color_set_2_m,
        R.color.chart_color_set_2_o, R.color.chart_color_set_2_q, R.color.chart_color_set_2_s
    )

    init {
        // Uses the widget name together with userId as the widget id, so blocks for different
        // users get different ids.
        id("UserReadingPrefsWidget", userId)
    }

    @StringRes
    private fun getDisplayNameResId(category: ReadingCategoryPreferences.Category): Int {
        return when (category) {
            ReadingCategoryPreferences.Category.ARTS -> R.string.garvira_stats__category_arts
            ReadingCategoryPreferences.Category.CHILDREN_TEENS -> R.string.garvira_stats__category_children_teens
            ReadingCategoryPreferences.Category.CURRENT_ISSUES -> R.string.garvira_stats__category_current_issues
            ReadingCategoryPreferences.Category.HISTORY -> R.string.garvira_stats__category_history
            ReadingCategoryPreferences.Category.HUMANITIES -> R.string.garvira_stats__category_humanities
            ReadingCategoryPreferences.Category.LITERATURE -> R.string.garvira_stats__category_literature
            ReadingCategoryPreferences.Category.MONEY -> R.string.garvira_stats__category_money
            ReadingCategoryPreferences.Category.NATURE -> R.string.garvira_stats__category_nature
            ReadingCategoryPreferences.Category.PERSONAL_DEVELOPMENT -> R.string.garvira_stats__category_personal_development
            ReadingCategoryPreferences.Category.SCIENCE -> R.string.garvira_stats__category_science
            ReadingCategoryPreferences.Category.UNKNOWN -> 0
        }
    }

    /**
     * Builds Props from AppState. Each field stays null while the statistics for userId are
     * absent, which the bind helpers treat as loading.
     */
    override fun mapStateToProps(state: AppState): Props {
        val statistics = state.users.statistics[userId]
        // Drops UNKNOWN, then sorts by pagesRead in descending order; the comparator puts the
        // second argument first. For example, pages 40, 120, 80 become 120, 80, 40.
        // bindTopCategoryStats depends on index 0 being the largest.
        val readingPreferences = statistics?.readingPreferencesCategory
            ?.filter { it.category != ReadingCategoryPreferences.Category.UNKNOWN }
            ?.sortedWith { f, s -> s.pagesRead.compareTo(f.pagesRead) }
            ?.map { Pair(it.category, it.pagesRead) }

        // The "all-time" bucket supplies the total counters. The bucket keyed by today's range
        // supplies the "today" pill values.
        val allTimePreferences = state.users.statistics[userId]?.readingStatistics?.get("all-time")

        // Clears the time part so both ends of the range are today's date, which selects today's
        // bucket.
        val now = GregorianCalendar().apply { this.clearTime() }
        val todayReadingPreferences = statistics
            ?.readingStatistics
            ?.get(ReadingStatistics.getRangeKey(now, now))

        // Keeps the order of allTimeAuthorsStats but silently skips authors not yet in
        // state.authors, so the list can grow as authors load.
        val favoriteAuthors = state.users.statistics[userId]
            ?.allTimeAuthorsStats
            ?.mapNotNull { stats -> state.authors.authors[stats.id]?.let { Pair(it, stats.pagesRead) } }

        // Total pages over all hours, used as the denominator below. It is null when there are no
        // hour preferences at all.
        val totalPagesReadForHabits = statistics?.readingHoursPreferences?.sumBy { it.pagesRead }

        return Props(
            isCurrentUser = userId == state.auth.id,
            // BOOKS BLOCK //
            totalCollectedBooksCount = allTimePreferences?.collectedForms,
            todayCollectedBooksCount = todayReadingPreferences?.collectedForms,
            totalOpenBooksCount = allTimePreferences?.startedForms,
            todayOpenBooksCount = todayReadingPreferences?.startedForms,
            totalReadBooksCount = allTimePreferences?.finishedForms,
            todayReadBooksCount = todayReadingPreferences?.finishedForms,
            // FAV BOOK CATEGORIES BLOCK //
            favoriteBookCategories = readingPreferences,
            // FAV AUTHORS BLOCK //
            favoriteAuthors = favoriteAuthors,
            // READING HABITS BLOCK //
            readingHabitsData = when {
                // Null total leaves readingHabitsData null, so the bar chart shows its loading
                // state.
                totalPagesReadForHabits == null -> null
                // Turns each hour into its share of all pages. For example, hour 8 with 30 pages
                // and hour 21 with 70 pages give {8: 0.3, 21: 0.7}. If an hour repeats, toMap
                // keeps the last one. A zero total yields an empty map, which avoids dividing by
                // zero.
                totalPagesReadForHabits > 0 -> {
                    statistics?.readingHoursPreferences.orEmpty()
                        .map { Pair(it.hour, it.pagesRead.toFloat().div(totalPagesReadForHabits)) }
                        .toMap()
                }
                else -> emptyMap()
            }
        )
    }

    /**
     * One-time view setup. Data-independent chart styling and listeners live here so render does
     * not repeat them.
     */
    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        // The built-in legend is off because bindCategoryLegend builds its own labels. A large
        // transparent hole turns the pie into a thin ring.
        view.findViewById<PieChart>(R.id.fav_book_categories_pie_chart).apply {
            description = null
            legend.setEnabled(false)

            setTouchEnabled(false)

            setDrawEntryLabels(false)

            setTransparentCircleAlpha(0)
            holeRadius = 85f
            setHoleColor(Color.TRANSPARENT)
        }

        // These two counters open fixed shelves. The collected-books counter gets its listener in
        // bindStats instead, because its target depends on isCurrentUser.
        view.findViewById<StatsView>(R.id.total_open_book_count_stat)
            .setOnClickListener { view.context.openShelf(userId, Shelf.Slug.LAST_READ) }

        view.findViewById<StatsView>(R.id.total_read_book_count_stat)
            .setOnClickListener { view.context.openShelf(userId, Shelf.Slug.FINISHED_ON_GARVIRA) }

        // Styles the hourly bar chart. Labels use the same font, size and colour on both the x
        // axis and the right axis.
        view.findViewById<BarChart>(R.id.reading_habits_bar_chart).apply {
            description = null
            legend.setEnabled(false)
            extraBottomOffset = 8f

            setTouchEnabled(false)

            xAxis.apply {
                setEnabled(true)
                typeface = ResourcesCompat.getFont(view.context, R.font.lato_regular)
                setTextSize(view.resources.getFloatDimension(R.dimen.global_values_base_250))
                setTextColor(ContextCompat.getColor(view.context, R.color.grey500))

                position = XAxis.XAxisPosition.BOTTOM

                setDrawAxisLine(false)

                setGridColor(ContextCompat.getColor(view.context, R.color.anthracite))
                setGridLineWidth(1f)

                // X values are hour numbers 0 to 23, so labels come from HourAxisFormatter.
                valueFormatter = HourAxisFormatter(view.resources)
            }

            // Only the right axis is shown. bindReadingHabits attaches both data sets to RIGHT, so
            // these two settings must agree.
            axisLeft.setEnabled(false)

            axisRight.apply {
                setEnabled(true)
                typeface = ResourcesCompat.getFont(view.context, R.font.lato_regular)
                setTextSize(view.resources.getFloatDimension(R.dimen.global_values_base_250))
                setTextColor(ContextCompat.getColor(view.context, R.color.grey500))

                setDrawAxisLine(false)

                setGridColor(ContextCompat.getColor(view.context, R.color.anthracite))
                setGridLineWidth(1f)

                // Right-axis values are hour shares between 0 and 1, so they are shown as
                // percentages.
                valueFormatter = PercentAxisFormatter()
            }

            // Swaps in RoundedBarChartRenderer with a 4 dp value converted to pixels. It receives
            // the chart's own animator and viewport handler.
            renderer =
                RoundedBarChartRenderer(this, animator, viewPortHandler, view.context.dpToPx(4f))
        }

        view.findViewById<RecyclerView>(R.id.favorite_authors).apply {
            // Favourite authors scroll horizontally.
            layoutManager = UnpredictiveLinearLayoutManager(view.context, RecyclerView.HORIZONTAL)
        }
    }

    /**
     * Detaches the authors adapter and controller before the base bind runs.
     */
    override fun bind(view: View) {
        clearFavoriteAuthors(view)
        super.bind(view)
    }

    /**
     * Same detach on unbind, so the RecyclerView does not keep this widget's controller adapter
     * after unbinding.
     */
    override fun unbind(view: View) {
        clearFavoriteAuthors(view)
        super.unbind(view)
    }

    /**
     * Each render rebuilds every section from props. Only the author list also looks at prevProps
     * to skip unchanged lists.
     */
    override fun render(props: Props, prevProps: Props?, view: View) {
        bindCategoryPie(props, view)
        bindStats(props, view)
        bindFavoriteAuthors(props, prevProps,view)
        bindReadingHabits(props, view)
    }

    /**
     * Each counter shows its all-time value and adds a pill only when today's count is above zero.
     * A null or 0 count shows no pill.
     */
    private fun bindStats(props: Props, view: View){
        with(view.findViewById<StatsView>(R.id.total_collected_book_count_stat)){
            this.bind(StatsView.Data(counter = props.totalCollectedBooksCount,
                pillText = props.todayCollectedBooksCount
                    ?.takeIf { it > 0 }
                    ?.let {
                        view.resources.getString(
                            R.string.garvira_stats__today_modifier_counter_unknown,
                            it
                        )
                    }))
            // Set on every render because the target depends on props: the home books tab for the
            // signed-in user, otherwise that user's books tab.
            setOnClickListener {
                if (props.isCurrentUser) {
                    view.context.openHomeTab(HomeTab.MY_BOOKS)
                } else {
                    view.context.openUser(userId, UserFragment.UserTab.BOOKS)
                }
            }
        }
        with(view.findViewById<StatsView>(R.id.total_open_book_count_stat)){
            this.bind(StatsView.Data(counter = props.totalOpenBooksCount,
                pillText = props.todayOpenBooksCount
                    ?.takeIf { it > 0 }
                    ?.let {
                        view.resources.getString(
                            R.string.garvira_stats__today_modifier_counter_unknown,
                            it
                        )
                    }))
        }
        with(view.findViewById<StatsView>(R.id.total_read_book_count_stat)){
            this.bind(StatsView.Data(counter = props.totalReadBooksCount,
                pillText = props.todayReadBooksCount
                    ?.takeIf { it > 0 }
                    ?.let {
                        view.resources.getString(
                            R.string.garvira_stats__today_modifier_counter_unknown,
                            it
                        )
                    }))
        }
    }

    /**
     * Handles three states. Null means loading and shows a grey full ring and a spinner. Empty
     * means loaded with no categories and hides the group. Otherwise it draws the slices, the
     * top-category stat and the legend.
     */
    private fun bindCategoryPie(props: Props, view: View) {
        val favoriteBookCategories = props.favoriteBookCategories
        if (favoriteBookCategories == null) {
            view.findViewById<PieChart>(R.id.fav_book_categories_pie_chart).apply {
                // A single entry of 1 fills the whole ring with grey as a placeholder while data
                // loads.
                data = PieData(
                    PieDataSet(
                        listOf(
                            PieEntry(1f)
                        ),
                        null
                    ).apply {
                        setColors(listOf(ContextCompat.getColor(view.context, R.color.grey300)))
                        setDrawValues(false)
                    }
                )
            }

            // Empty data sets make these helpers hide the top stat and remove every legend label.
            bindTopCategoryStats(PieDataSet(emptyList(), null), view)
            bindCategoryLegend(PieDataSet(emptyList(), null), view)

            setCategoryFetchingProgressBarVisibility(true, view)
            return
        }

        setCategoryFetchingProgressBarVisibility(false, view)

        // Returns before touching the chart, so the empty branch leaves the earlier chart data in
        // place while the group is hidden.
        if (favoriteBookCategories.isEmpty()) {
            setEmptyViewVisibility(true, view)
            return
        }

        setEmptyViewVisibility(false, view)

        // One slice per category in sorted order. The slice value is pages read and the label is
        // the category's display name.
        val chartData =
            favoriteBookCategories.map { PieEntry(it.second.toFloat(), view.context.getString(getDisplayNameResId(it.first))) }.let { PieDataSet(it, null) }.apply {
                setColors(pieColors.map { ContextCompat.getColor(view.context, it) })
                setDrawValues(false)
            }

        val chart = view.findViewById<PieChart>(R.id.fav_book_categories_pie_chart)
        chart.data = PieData(chartData)
        // Animates both axes over 400 ms each, easing X with an accelerate-decelerate curve and Y
        // linearly.
        chart.animateXY(
            400,
            400,
            Easing.EasingFunction(AccelerateDecelerateInterpolator()::getInterpolation),
            Easing.Linear
        )
        chart.invalidate()

        bindTopCategoryStats(chartData, view)
        bindCategoryLegend(chartData, view)
    }

    /**
     * Rebuilds the legend. First it removes the labels the Flow currently references from the
     * container, then inflates one label per entry and points the Flow at the new ids. Without the
     * removal, labels would pile up on every render.
     */
    private fun bindCategoryLegend(chartData: PieDataSet, view: View) {
        val legendFlow = view.findViewById<Flow>(R.id.fav_book_categories_legend)

        legendFlow.referencedIds.forEach { refId ->
            view.findViewById<ConstraintLayout>(R.id.legend_label_container)
                .findViewById<View?>(refId)?.let {
                    view.findViewById<ConstraintLayout>(R.id.legend_label_container).removeView(it)
                }
        }

        val inflater = LayoutInflater.from(view.context)

        val labelIds = mutableListOf<Int>()

        // The repeat index is the entry index, so label text and colour match slice order.
        repeat(chartData.entryCount) { labelId ->
            val labelLayout =
                inflater.inflate(
                    R.layout.inflate_category_pie_chart_legend_label_item,
                    view.findViewById(R.id.legend_label_container),
                    false
                ) as TextView

            // Flow references views by id, so each inflated label needs its own generated id.
            labelLayout.id = View.generateViewId()
            labelLayout.text = chartData.getEntryForIndex(labelId).label
            // The label's start drawable is a circle tinted with its slice colour, using the same
            // index-modulo rule as the chart.
            labelLayout.setStartDrawable(
                AppCompatResources.getDrawable(
                    view.context,
                    R.drawable.bg_circle
                )?.withTint(chartData.colors[labelId % chartData.colors.size])
            )

            view.findViewById<ConstraintLayout>(R.id.legend_label_container).addView(labelLayout)

            labelIds.add(labelLayout.id)
        }

        // Replaces the referenced ids even when the list is empty, which leaves the Flow with no
        // labels.
        view.findViewById<Flow>(R.id.fav_book_categories_legend)
            .setReferencedIds(labelIds.toIntArray())
    }

    /**
     * Draws one bar per hour. Axis limits are reset first so that only the null or all-zero cases
     * below keep a fixed range.
     */
    private fun bindReadingHabits(props: Props, view: View) {
        view.findViewById<BarChart>(R.id.reading_habits_bar_chart).axisRight.resetAxisMinimum()
        view.findViewById<BarChart>(R.id.reading_habits_bar_chart).axisRight.resetAxisMaximum()

        // Starts with 24 zero bars, then overlays hours 0 to 23 from props; other keys are
        // ignored. Replacing a key keeps its place in the map, so entries stay in ascending x. For
        // example, {8: 0.3} gives 24 bars with only hour 8 at 0.3.
        val readingHabitsData =
            (0..23).map { Pair(it, 0f) }.toMap()
                .plus(
                    props.readingHabitsData?.filter { it.key in 0..23 }.orEmpty()
                )
                .map { BarEntry(it.key.toFloat(), it.value) }

        val list = mutableListOf<IBarDataSet>().apply {
            add(BarDataSet(readingHabitsData, null).apply {
                setColor(ContextCompat.getColor(view.context, R.color.blue500))
                setDrawValues(false)
                axisDependency = YAxis.AxisDependency.RIGHT
            })
            // Adds a second set with one zero-height entry at x = 0, drawn in a transparent colour
            // on the same right axis.
            add(BarDataSet(listOf(BarEntry(0f, 0f)), null).apply {
                setColor(ContextCompat.getColor(view.context, android.R.color.transparent))
                setDrawValues(false)
                axisDependency = YAxis.AxisDependency.RIGHT
            })
        }

        view.findViewById<BarChart>(R.id.reading_habits_bar_chart).apply {
            // Hours are one x unit apart, so a bar width of 0.555 leaves a gap of about 0.445
            // between bars.
            data = BarData(list.toMutableList()).apply { setBarWidth(0.555f) }
            invalidate()
        }

        // Fixed 0..1.01 range when there is no data yet or every hour is empty
        if (props.readingHabitsData?.values?.all { value -> value == 0f } == true) {
            view.findViewById<BarChart>(R.id.reading_habits_bar_chart).axisRight.setAxisMinimum(0.0F)
            view.findViewById<BarChart>(R.id.reading_habits_bar_chart).axisRight.setAxisMaximum(1.01F)
        } else if (props.readingHabitsData == null) {
            view.findViewById<BarChart>(R.id.reading_habits_bar_chart).axisRight.setAxisMinimum(0.0F)
            view.findViewById<BarChart>(R.id.reading_habits_bar_chart).axisRight.setAxisMaximum(1.01F)
        }

        // While the data is null the chart is dimmed to half alpha and the spinner is shown.
        if (props.readingHabitsData == null) {
            view.findViewById<BarChart>(R.id.reading_habits_bar_chart).alpha = 0.5f
            view.findViewById<ProgressBar>(R.id.reading_habits_bar_chart_loading)
                .visibility = View.VISIBLE
        } else {
            view.findViewById<BarChart>(R.id.reading_habits_bar_chart).alpha = 1f
            view.findViewById<ProgressBar>(R.id.reading_habits_bar_chart_loading)
                .visibility = View.GONE
        }
    }

    /**
     * Null or non-empty lists keep the group visible. Only an empty list clears the adapter and
     * hides the group.
     */
    private fun bindFavoriteAuthors(props: Props, prevProps: Props?, view: View) {
        when {
            props.favoriteAuthors == null || props.favoriteAuthors.isNotEmpty() -> {
                // Builds a controller only for a non-null list that differs from the previous
                // props by equality. A null list keeps whatever adapter is attached.
                props.favoriteAuthors
                    ?.takeIf { it != prevProps?.favoriteAuthors }
                    ?.let {
                        // Each new list gets a fresh controller. Its adapter is attached, then a
                        // model build is requested to fill it.
                        favoritesController = FavoriteAuthorsEpoxyController(it)
                        view.findViewById<RecyclerView>(R.id.favorite_authors).run {
                            adapter = favoritesController?.adapter
                            favoritesController?.requestModelBuild()
                        }
                    }

                view.findViewById<Group>(R.id.favorite_authors_group).visibility = View.VISIBLE
            }
            else -> { // no favorite authors
                clearFavoriteAuthors(view)
                view.findViewById<Group>(R.id.favorite_authors_group).visibility = View.GONE
            }
        }
    }

    /**
     * Shows the top category as its share of all pages. It reads entry 0, which is the largest
     * because of the sort in mapStateToProps. For example, 300, 100 and 100 give 300 / 500 = 0.6,
     * shown as a percent with the default locale's percent format.
     */
    private fun bindTopCategoryStats(pieChartData: PieDataSet, view: View) {
        when {
            pieChartData.entryCount == 0 -> view.findViewById<StatsView>(R.id.top_category_stats).visibility = View.GONE
            // Hides the stat when the top entry has no pages, so a 0% top category is never shown.
            pieChartData.getEntryForIndex(0).value <= 0f -> view.findViewById<StatsView>(R.id.top_category_stats).visibility = View.GONE
            else -> {
                val total = (0 until pieChartData.entryCount).fold(0f) { sum, index ->
                    sum + pieChartData.getEntryForIndex(index).value
                }

                if (total > 0f) {
                    val formCount = pieChartData.getEntryForIndex(0).value

                    view.findViewById<StatsView>(R.id.top_category_stats).apply {
                        this.bind(StatsView.Data(
                            counterText = NumberFormat.getPercentInstance().format(formCount / total),
                            labelText = pieChartData.getEntryForIndex(0).label,
                            labelMaxLines = 3,
                            labelTruncateAt = TextUtils.TruncateAt.END))
                        animateAlpha(duration = 200L, startDelay = 200L)
                        visibility = View.VISIBLE
                    }
                } else {
                    view.findViewById<StatsView>(R.id.top_category_stats).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Passing true hides the categories group, which is how the empty state is shown.
     */
    private fun setEmptyViewVisibility(isVisible: Boolean, view: View) {
        view.findViewById<Group>(R.id.fav_book_categories_group).visibility =
            if (isVisible) View.GONE else View.VISIBLE
    }

    /**
     * Shows or hides the spinner over the category chart.
     */
    private fun setCategoryFetchingProgressBarVisibility(isVisible: Boolean, view: View) {
        view.findViewById<ProgressBar>(R.id.fav_book_categories_pie_chart_loading).visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Detaches the RecyclerView adapter and drops the controller. bind, unbind and the
     * empty-authors case all use this.
     */
    private fun clearFavoriteAuthors(view: View) {
        view.findViewById<RecyclerView>(R.id.favorite_authors).adapter = null
        favoritesController = null
    }

    /**
     * Snapshot passed to render. As a data class it compares field by field, which the prevProps
     * check in bindFavoriteAuthors relies on. Nullable fields mean not loaded.
     */
    data class Props(
        val isCurrentUser: Boolean,
        val favoriteBookCategories: List<Pair<ReadingCategoryPreferences.Category, Int>>?,
        val totalCollectedBooksCount: Int?,
        val todayCollectedBooksCount: Int?,
        val totalOpenBooksCount: Int?,
        val todayOpenBooksCount: Int?,
        val totalReadBooksCount: Int?,
        val todayReadBooksCount: Int?,
        val favoriteAuthors: List<Pair<Author, Int>>?,
        val readingHabitsData: Map<Int, Float>?
    )

    /**
     * Formats x-axis hour labels. The value is rounded and taken modulo 24, so 23.6 becomes 0,
     * then passed into the day-axis label string. Value labels return an empty string.
     */
    private class HourAxisFormatter(private val resources: Resources) : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return resources.getString(
                R.string.garvira_stats__reading_day_axis_label,
                (value.roundToInt() % 24).toString()
            )
        }

        override fun getFormattedValue(value: Float): String {
            return ""
        }
    }

    /**
     * Formats right-axis values as locale percentages. For example, 0.25 becomes 25% and the fixed
     * maximum 1.01 becomes 101%. Value labels return an empty string.
     */
    private class PercentAxisFormatter : ValueFormatter() {
        private val percentFormat = NumberFormat.getPercentInstance()
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return percentFormat.format(value)
        }

        override fun getFormattedValue(value: Float): String {
            return ""
        }
    }

    /**
     * Adds one FavoriteAuthorModel per author and pages-read pair, in list order. Each model uses
     * its list index as its id.
     */
    private class FavoriteAuthorsEpoxyController(
        val favoriteAuthors: List<Pair<Author, Int>>
    ) : BaseEpoxyController() {
        override fun buildModels() {
            favoriteAuthors.forEachIndexed { index, pair ->
                FavoriteAuthorModel(FavoriteAuthorData(pair.first, pair.second)).run {
                    id(index.toLong())
                }.addTo(this)
            }
        }
    }
}
