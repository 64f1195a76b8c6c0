/*
 * Builds the explore navigation list as Epoxy models from props derived from app state. First
 * comes a school section with one cell per school that has a store, then each sidebar section of
 * the chosen store, shown collapsed or expanded. Props.create resolves which store to use from the
 * StoreRef and gathers that store's sections, the authors they need, the expanded section indices
 * and the user's schools sorted by name. Cell clicks dispatch ExploreAction messages to navigate
 * or to toggle a section. The toggle state lives in app state keyed by store id, so the rebuild
 * after a dispatch shows the new expansion.
 */
package com.garvira.android.features.explore.fragments

import analytics.AnalyticsTracker
import analytics.sidebarItemMetadata
import analytics.targetMetadata
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.CellView
import com.garvira.android.components.LinkCellView
import com.garvira.android.components.SectionSmallView
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.removePunctuation
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.Author
import com.garvira.android.models.BookstoreSidebarSection
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.School
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.R
import java.util.Locale
import java.util.SortedMap

/**
 * A StoreRef that is neither Id nor Slug, including null, falls to the home store in Props.create.
 */
class NavigationEpoxyController(owner: LifecycleOwner, val context: Context, private val storeRef: StoreRef?) : BaseConnectedEpoxyController<NavigationEpoxyController.Props>(owner) {
    override fun buildModels() {
        // The schools header is added only when at least one school maps to a store id.
        if (props.schoolStores.isNotEmpty()) {
            SectionSmallView.SectionItem(SectionSmallView.SectionData(titleResId = R.string.navigation_section_my_schools_title)).addTo(this)
            props.schoolStores.forEach { (school, storeId) ->
                require(school.id != null)
                CellView.CellItem(CellView.CellData(title = school.name).apply {
                    onClick = { context ->
                        val target = BookstoreTarget.Store(storeId = storeId)
                        store.dispatch(ExploreAction.NavigateToTarget(target, context = context))
                    }
                }).id(school.id).addTo(this)
            }
        }

        // A section's position in sidebarSections is also the key stored in
        // expandedSidebarSectionIndices and sent in toggle actions.
        props.sidebarSections?.forEachIndexed sectionLoop@ { index, section ->
            SectionSmallView.SectionItem(SectionSmallView.SectionData(title = section.title)).addTo(this)
            when (section) {
                is BookstoreSidebarSection.Simple -> {
                    // Example: 10 items with collapseIndex 3 shows 3 items when collapsed and 10
                    // when expanded. A null collapseIndex shows all 10.
                    val itemCount = if (index in props.expandedSidebarSectionIndices) section.items.size else section.collapseIndex ?: section.items.size
                    section.items.take(itemCount).forEach { item ->
                        CellView.CellItem(CellView.CellData(title = item.title).apply {
                            onClick = { context ->
                                eventReporter.logEvent("Store - Click Sidebar Item", item.sidebarItemMetadata())
                                store.dispatch(ExploreAction.NavigateToTarget(item.target, context))
                            }
                        }).id(item.title + section.title).addTo(this)
                    }

                    // "See more" appears only when items were hidden. In the 10/3 example it is
                    // passed 7. An expanded section always gets "see less", even if it has no
                    // collapseIndex.
                    if (itemCount < section.items.size && index !in props.expandedSidebarSectionIndices) {
                        val title = context.getString(R.string.common_promotion_see_more, section.items.size - itemCount)
                        addSeeMoreCell(section, title, index)
                    } else if (index in props.expandedSidebarSectionIndices) {
                        addSeeLessCell(section, index)
                    }
                }

                is BookstoreSidebarSection.Authors -> {
                    // The fetch is dispatched on every model build. Until the authors reach state,
                    // mapNotNull skips the missing ones, so fewer cells are shown.
                    store.dispatch(AuthorActions.BatchFetch(section.authorIds))
                    // itemCount is measured against authorIds rather than loaded authors, and take
                    // then applies it to the loaded list.
                    val itemCount = if (index in props.expandedSidebarSectionIndices) section.authorIds.size else section.collapseIndex ?: section.authorIds.size
                    val authors = section.authorIds.mapNotNull { props.authors[it] }
                    authors
                        .take(itemCount)
                        .forEach { author ->
                            CellView.CellItem(CellView.CellData(title = author.name).apply {
                                onClick = { context ->
                                    val target = BookstoreTarget.Author(authorId = author.id)
                                    eventReporter.logEvent("Store - Click Sidebar Item", target.targetMetadata())
                                    store.dispatch(ExploreAction.NavigateToTarget(target, context))
                                }
                            }).id(author.name + section.title).addTo(this)
                        }

                    // The hidden count uses authorIds.size, so it includes authors not yet loaded.
                    if (itemCount < section.authorIds.size && index !in props.expandedSidebarSectionIndices) {
                        val title = context.getString(R.string.common_promotion_see_more, section.authorIds.size - itemCount)
                        addSeeMoreCell(section, title, index)
                    } else if (index in props.expandedSidebarSectionIndices) {
                        addSeeLessCell(section, index)
                    }
                }
                is BookstoreSidebarSection.Unknown -> return@sectionLoop // unknown sections get no cells
            }
        }
    }

    /**
     * The toggle action is sent with false here and true in addSeeLessCell. If the props have no
     * storeId, the click does nothing.
     */
    private fun addSeeMoreCell(section: BookstoreSidebarSection, title: String, index: Int) {
        LinkCellView.DefaultLinkCell(LinkCellView.LinkCellData(title = title)).apply {
            setOnClick {
                this@NavigationEpoxyController.props.storeId?.let {
                    this@NavigationEpoxyController.store.dispatch(ExploreAction.ExpandOrCollapseSidebarSection(it, index, false))
                }
            }
        }.id(title + section.title).addTo(this)
    }

    /**
     * The title comes from a fixed string, so the model id is that string plus the section title.
     */
    private fun addSeeLessCell(section: BookstoreSidebarSection, index: Int) {
        val title = context.getString(R.string.see_less)
        LinkCellView.DefaultLinkCell(LinkCellView.LinkCellData(title = title)).apply {
            setOnClick {
                this@NavigationEpoxyController.props.storeId?.let {
                    this@NavigationEpoxyController.store.dispatch(ExploreAction.ExpandOrCollapseSidebarSection(it, index, true))
                }
            }
        }.id(title + section.title).addTo(this)
    }

    /**
     * Props are recomputed from each new state. Their equality as a data class decides what
     * changed.
     */
    override fun mapStateToProps(state: AppState) = Props.create(state, storeRef)

    data class Props(
            val storeId: String?,
            val authors: Map<String, Author>,
            val sidebarSections: List<BookstoreSidebarSection>?,
            val expandedSidebarSectionIndices: List<Int>,
            val schoolStores: SortedMap<School, String>
    ) {
        companion object {
            fun create(state: AppState, storeRef: StoreRef?): Props {
                // A Slug is looked up in storeIdsBySlug and yields null when the slug is unknown.
                // A null storeId then finds no store, so no sidebar sections are shown.
                val storeId = when (storeRef) {
                    is StoreRef.Id -> storeRef.storeId
                    is StoreRef.Slug -> state.explore.storeIdsBySlug[storeRef.storeSlug]
                    else -> state.explore.homeStoreId
                }

                val bookstore = state.explore.stores[storeId]

                val sidebarSections = bookstore?.sidebarSections

                // Author ids are collected from every Authors section, so the authors map is
                // trimmed to only those the sidebar can show.
                val authorIds = (sidebarSections ?: listOf())
                    .flatMap { (it as? BookstoreSidebarSection.Authors)?.authorIds ?: listOf() }

                val authors = state.authors.authors.filter { it.key in authorIds }
                // When a store has no entry, no section is expanded.
                val expandedIndices = state.explore.expandedSidebarSections[storeId] ?: listOf()

                // Takes the school ids of the signed-in user, resolves each to a School and pairs
                // it with its store id. filterNonNullValues then drops schools that have no store.
                val schools = state.users.schools[state.auth.id].orEmpty()
                        .mapNotNull { state.schools.schools[it] }
                        .associateWith { state.explore.schoolStoreIds[it.id] }
                        .filterNonNullValues()
                        .toSortedMap(compareBy<School> {
                            // Sorts by lowercase name without punctuation. Two schools whose names
                            // normalize to the same text compare as equal, so the sorted map keeps
                            // only one of them.
                            it.name.lowercase(Locale.getDefault()).removePunctuation()
                        })
                return Props(
                        storeId = storeId,
                        authors = authors,
                        sidebarSections = sidebarSections,
                        expandedSidebarSectionIndices = expandedIndices,
                        schoolStores = schools
                )
            }
        }
    }
}
