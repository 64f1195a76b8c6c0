/*
 * Lists dictionary bookmarks for either one course or the user, chosen by a Mode that newInstance
 * stores as JSON under the "mode" argument and that the mode getter parses back through Gson and
 * ModeTypeAdapter. onStart dispatches the mode's fetch action to the store. The EpoxyController
 * pages bookmarks from the mode's data source factory and maps AppState to Props, which decide
 * whether a loading cell or an empty placeholder appears above the rows. A fast scroller labels
 * rows by the first letter of each bookmark's query, and selecting a word dispatches a Define
 * request and opens a definition dialog.
 */
package com.garvira.android.features.dictionary

import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.components.LoadingCell
import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.normalize
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryKey
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.google.gson.reflect.TypeToken
import com.reddit.indicatorfastscroll.FastScrollItemIndicator
import com.reddit.indicatorfastscroll.FastScrollerThumbView
import com.reddit.indicatorfastscroll.FastScrollerView
import app.core.AppConfig
import com.google.gson.JsonObject
import org.rekotlin.Action
import com.google.gson.annotations.JsonAdapter

class DictionaryBookmarksListFragment : EpoxyFragment(R.layout.fragment_dictionary_bookmarks_list), OnWordSelectedListener {

    /**
     * Built once on first access, so createEpoxyController hands back the same instance and
     * getFastScrollItemIndicator reads that controller's adapter. It reads mode when built, so
     * arguments must already be set by then.
     */
    private val epoxyController by lazy {
        EpoxyController(this, mode, childFragmentManager, this)
    }

    override fun createEpoxyController(): EpoxyController = epoxyController

    override fun getRecyclerView(): RecyclerView? = view?.findViewById(R.id.recyclerView)

    /**
     * Parsed again on every access. It throws IllegalStateException when the fragment has no
     * "mode" string, for example when it was created without newInstance.
     */
    private val mode: Mode
        get() = arguments?.getString("mode", null)
            ?.let { AppConfig.createGson().create().fromJson<Mode>(it, object : TypeToken<Mode>() {}.type) }
            ?: throw IllegalStateException()

    /**
     * The definition request goes to the store first, then the dialog for the same key opens on
     * the parent fragment manager instead of this fragment's child manager.
     */
    private fun onDefineDefinition(dictionaryKey: DictionaryKey.Dictionary) {
        store.dispatch(DictionaryRequests.Define(dictionaryKey, null))

        DictionaryDialogFragment.newInstance(dictionaryKey)
            .show(parentFragmentManager, null)
    }

    override fun onWordSelected(dictionaryKey: DictionaryKey.Dictionary) {
        onDefineDefinition(dictionaryKey)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back to the fragment fetches the bookmarks again.
        store.dispatch(mode.buildFetchAction())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(
                GridSpacingDecoration().apply {
                    offsetProvider = object : GridSpacingDecoration.OffsetProvider {
                        // Every item gets the same offsets whatever its position or span: 16dp in
                        // pixels for the first and last values, zero for the second, and the
                        // item_spacing dimension for the third.
                        override fun getOffsets(itemPosition: Int, viewType: Int, spanIndex: Int, spanSize: Int, numSpans: Int): GridSpacingDecoration.Offsets {
                            val topOffset = view.context.dpToPx(16f).toDouble()
                            val spacing = view.resources.getDimension(R.dimen.item_spacing).toDouble()
                            val bottomOffset = view.context.dpToPx(16f).toDouble()

                            return GridSpacingDecoration.Offsets(topOffset, 0.0, spacing, bottomOffset)
                        }
                    }
                }
            )

        view.findViewById<FastScrollerView>(R.id.fastScrollerView).also { fastScroller ->
            fastScroller.setupWithRecyclerView(
                view.findViewById<RecyclerView>(R.id.recyclerView),
                ::getFastScrollItemIndicator
            )
            // Turns off the library's own scrolling, so the callback below does the jump itself
            // after logging the event.
            fastScroller.useDefaultScroller = false
            fastScroller.itemIndicatorSelectedCallbacks += object : FastScrollerView.ItemIndicatorSelectedCallback {
                override fun onItemIndicatorSelected(indicator: FastScrollItemIndicator, indicatorCenterY: Int, itemPosition: Int) {
                    eventReporter.logEvent("Click Dictionary Quick Jump")

                    view.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(itemPosition)
                }
            }
        }

        view.findViewById<FastScrollerThumbView>(R.id.fastScrollerThumb).let { thumbView ->
            thumbView.setupWithFastScroller(view.findViewById(R.id.fastScrollerView))
        }
    }

    /**
     * A bookmark row whose normalized query is "apple" gives the indicator "A". Other models, such
     * as the loading cell or the placeholder, give null and get no indicator, and so does a query
     * that normalizes to an empty string.
     */
    private fun getFastScrollItemIndicator(itemPosition: Int): FastScrollItemIndicator? =
        createEpoxyController().adapter.getModelAtPosition(itemPosition)
            .let { it as? DictionaryBookmarkView }
            ?.let { it.bookmark.query.text.normalize().firstOrNull() }
            ?.let { FastScrollItemIndicator.Text(it.uppercaseChar().toString()) }

    @JsonAdapter(ModeTypeAdapter::class)
    @Keep
    sealed class Mode(private val kind: String) {
        abstract fun buildFetchAction(): Action

        abstract fun buildDataSourceFactory(owner: LifecycleOwner): DataSource.Factory<Int, DictionaryBookmark>

        /**
         * Null means the count is not known yet, false means there are no bookmarks, and true
         * means there is at least one. addHeaderModels uses these three cases.
         */
        abstract fun hasItems(state: AppState): Boolean?

        @get:StringRes
        abstract val noDataMessageResId: Int

        data class Course(
            val courseId: String
        ) : Mode("course") {
            override fun buildFetchAction(): Action =
                DictionaryRequests.FetchCourseBookmarks(courseId)

            override fun buildDataSourceFactory(owner: LifecycleOwner) =
                DataSources.courseDictionaryBookmarks(owner, courseId)

            override val noDataMessageResId = R.string.courseBookmarksEmpty

            /**
             * Stays null until the state holds an entry for this courseId that has a totalCount.
             */
            override fun hasItems(state: AppState) =
                state.dictionary.courseBookmarks[courseId]?.totalCount?.hasAny
        }

        object UserMode : Mode("user") {
            /**
             * Always asks for the user's bookmarks with the fixed arguments 0 and 10.
             */
            override fun buildFetchAction() =
                DictionaryRequests.FetchUserBookmarks(0, 10)

            override fun buildDataSourceFactory(owner: LifecycleOwner) =
                DataSources.dictionaryBookmarks(owner)

            override val noDataMessageResId = R.string.userBookmarksEmpty

            override fun hasItems(state: AppState) =
                state.dictionary.userBookmarks?.totalCount?.hasAny
        }
    }

    /**
     * The JSON field named "kind" selects the subtype, and any kind other than "course" becomes
     * UserMode.
     */
    private class ModeTypeAdapter : DiscriminatedTypeAdapter<Mode>("kind") {
        /**
         * Reads the "mode" argument written by newInstance back by its kind.
         */
        override fun readObject(jsonObject: JsonObject, kind: String): Mode =
            if (kind == "course") Mode.Course(jsonObject.get("courseId").asString) else Mode.UserMode
    }

    class EpoxyController(
        owner: LifecycleOwner,
        private val mode: Mode,
        private val fragmentManager: FragmentManager,
        private val dictionaryPanelListener: OnWordSelectedListener?
    ) : BaseConnectedPagedEpoxyController<EpoxyController.Props, DictionaryBookmark>(owner) {

        override fun buildDataSourceFactory(): DataSource.Factory<Int, DictionaryBookmark> =
            mode.buildDataSourceFactory(owner)

        /**
         * Null placeholder items fail require with IllegalArgumentException. The course id is
         * passed only in Course mode and is null for the user list, and each model's id comes from
         * the bookmark's toString.
         */
        override fun buildItemModel(currentPosition: Int, item: DictionaryBookmark?): EpoxyModel<*> {
            require(item != null)

            return DictionaryBookmarkView(
                owner,
                item,
                (mode as? Mode.Course)?.courseId,
                fragmentManager,
                dictionaryPanelListener
            ).id(item.toString())
        }

        override fun mapStateToProps(state: AppState) =
            Props.create(state, mode)

        override fun addHeaderModels(currentPosition: Int) {
            super.addHeaderModels(currentPosition)

            // If the count is unknown, a loading cell is shown. If it is zero, the placeholder
            // shows the current mode's empty message. If there are items, nothing extra is added
            // above them.
            when (props.hasItems) {
                null ->
                    LoadingCell("LoadingIndicator").addTo(this)

                false ->
                    EmptyDataSourcePlaceholder
                        .EmptyPlaceholderModel(
                            EmptyDataSourcePlaceholder.Data(
                                subtitleResId = mode.noDataMessageResId,
                                imageResId = R.drawable.img_empty_bookmarks
                            )
                        )
                        .addTo(this)

                true -> Unit
            }
        }

        data class Props(
            val hasItems: Boolean?
        ) {
            /**
             * Props holds only the mode's hasItems answer, so the header changes only when that
             * value moves between null, false and true.
             */
            companion object PropsFactory {
                fun create(state: AppState, mode: Mode) =
                    Props(
                        hasItems = mode.hasItems(state)
                    )
            }
        }
    }

    companion object Factory {
        fun newInstance(
            mode: Mode
        ): DictionaryBookmarksListFragment =
            DictionaryBookmarksListFragment().apply {
                arguments = Bundle().apply {
                    // Written under the same "mode" key that the mode getter parses, so the two
                    // must stay in step.
                    putJsonValue("mode", mode)
                }
            }
    }
}
