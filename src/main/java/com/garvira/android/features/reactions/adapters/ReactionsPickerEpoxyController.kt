/*
 * Builds the reactions picker grid. In search mode it shows one header and the search results.
 * Otherwise it shows a header and items for each category in enum order, skipping recent and emoji
 * categories that have no items. During each build it records a start index for every displayed
 * category header, which getStartIndexForCategory reads afterwards. Recent emojis come from app
 * state through Props. Only assigning searchResults triggers a rebuild, so searchTitle has to be
 * set before it.
 */
package com.garvira.android.features.reactions.adapters

import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.SpacerModel
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.features.reactions.viewHolders.HeaderReactionsPickerModel
import com.garvira.android.features.reactions.viewHolders.HeaderReactionsPickerModel.Data as HeaderReactionsPickerData
import com.garvira.android.features.reactions.viewHolders.ItemReactionsPickerModel
import com.garvira.android.features.reactions.viewHolders.ItemReactionsPickerModel.Data as ItemReactionsPickerData
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class ReactionsPickerEpoxyController(
    owner: LifecycleOwner,
    private val readmojis: List<ReadmojiLibrary.Readmoji>,
    private val emojis: Map<String, List<EmojiLibrary.Emoji>>,
    private val onSelect: (String) -> Unit,
    private val onCategoryChange: (Int) -> Unit
) : BaseConnectedEpoxyController<ReactionsPickerEpoxyController.Props>(owner) {

    /**
     * Declaration order sets the display order, and categoryName is the key looked up in the
     * emojis map.
     */
    enum class ReactionCategory(val categoryName: String, @StringRes val titleResId: Int, val emoji: String) {
        RECENTLY_USED("recently-used",  R.string.reactions_category_recently_used, "🕑"),
        READMOJIS("readmojis", R.string.reactions_category_readmojis, "\uDBC0\uDC01"),
        SMILES("smileys-people",R.string.reactions_category_smileys_people, "😀"),
        ANIMALS("animals-nature", R.string.reactions_category_animals_nature, "🌸"),
        FOOD("food-drink", R.string.reactions_category_food_drink, "🍔"),
        ACTIVITIES("activities", R.string.reactions_category_activities, "⚽"),
        TRAVEL("travel-places", R.string.reactions_category_travel_places, "✈"),
        OBJECTS("objects", R.string.reactions_category_objects, "💡"),
        SYMBOLS("symbols", R.string.reactions_category_symbols, "❤"),
        FLAGS("flags", R.string.reactions_category_flags, "🚩")
    }

    /**
     * Assigning results requests a rebuild, which also picks up the current searchTitle.
     */
    var searchResults: List<EmojiLibrary.ComplexEmoji>? = null
        set(value) {
            field = value
            requestModelBuild()
        }
    /**
     * A non-blank title switches buildModels into search mode; changing it alone does not rebuild.
     */
    var searchTitle = ""

    /**
     * Maps each displayed category to the viewIndex recorded when its header was added; it is
     * rebuilt on every build.
     */
    var displayedCategoriesWithStartIndex: Map<ReactionCategory, Int> = mutableMapOf()

    private fun addHeader(category: ReactionCategory, index: Int, viewIndex: Int) {
        // The index is recorded before the spacer and header models are added.
        displayedCategoriesWithStartIndex += category to viewIndex

        // Only headers after the first displayed category get a spacer, and the index in its key
        // keeps each key unique.
        if (index >= 1) {
            // The spacer spans the full row
            SpacerModel(key = "CategoryHeaderSpacer$index", heightDp = 8f).apply {
                // Returning the total span count makes the spacer fill a whole grid row.
                spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
            }.addTo(this)
        }
        HeaderReactionsPickerModel(
            HeaderReactionsPickerData(
                titleResId = category.titleResId,
                categoryIndex = index,
                categoryChange = onCategoryChange
            )
        ).addTo(this)
    }

    private fun addItemModel(emoji: EmojiLibrary.Emoji?, readmoji: ReadmojiLibrary.Readmoji?, index: Int, isSearchResult: Boolean = false) {
        // Index is the cell index of the category the item belongs to.
        ItemReactionsPickerModel(owner, ItemReactionsPickerData(emoji, readmoji, index).apply {
            emojiSelectedListener = onSelect
            // Category items reuse onCategoryChange as their skin change listener, while search
            // results get none.
            skinChangeListener = if (isSearchResult) null else onCategoryChange
        }).addTo(this)
    }

    override fun buildModels() {
        props.run {
            // Clearing the map first drops any category that is no longer displayed.
            displayedCategoriesWithStartIndex = mapOf()

            if (!searchTitle.isBlank()) {
                // The search header has no category change callback and always uses cell index 0.
                HeaderReactionsPickerModel(
                    HeaderReactionsPickerData(
                        title =  searchTitle,
                        categoryIndex = 0,
                        categoryChange = null
                    )
                ).addTo(this@ReactionsPickerEpoxyController)

                searchResults?.forEach {
                    // Every search result gets cell index 0 and the search flag, so it has no skin
                    // listener.
                    addItemModel(it.emoji, it.readmoji, 0, true)
                }
            } else {
                // viewPagerCellIndex counts displayed categories, and viewIndex adds up header and
                // item counts.
                var viewPagerCellIndex = 0
                var viewIndex = 0

                for (category in ReactionCategory.values()) {
                    var itemCountInCategory = 0

                    when (category) {
                        ReactionCategory.READMOJIS -> {
                            // Readmojis always get a header, even when the list is empty.
                            addHeader(category, viewPagerCellIndex, viewIndex)
                            readmojis.forEach {
                                addItemModel(null, it, viewPagerCellIndex)
                            }
                            itemCountInCategory = readmojis.size
                        }
                        ReactionCategory.RECENTLY_USED -> {
                            val recentEmojis = recentEmojis
                            if (recentEmojis.any()) {
                                addHeader(category, viewPagerCellIndex, viewIndex)
                                recentEmojis.forEach {
                                    addItemModel(it.emoji, it.readmoji, viewPagerCellIndex)
                                }
                                itemCountInCategory = recentEmojis.size
                            } else {
                                // Continue skips the counter updates at the end of the loop, so a
                                // hidden category takes no cell index.
                                continue
                            }
                        }
                        else -> {
                            // A missing key and an empty list both hide the category.
                            val items = emojis[category.categoryName]
                            if (items != null && items.any()) {
                                addHeader(category, viewPagerCellIndex, viewIndex)
                                items.forEach {
                                    addItemModel(it, null, viewPagerCellIndex)
                                }
                                itemCountInCategory = items.size
                            } else {
                                continue
                            }
                        }
                    }

                    // For example, if three recent emojis start at 0, the next header is recorded
                    // at 0 + 3 + 1 = 4 with cell index 1.
                    viewIndex = viewIndex + itemCountInCategory + 1
                    viewPagerCellIndex++
                }
            }
        }
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props.fromState(state)
    }

    /**
     * Holds only what comes from app state; search data lives on the controller.
     */
    data class Props(val recentEmojis: List<EmojiLibrary.ComplexEmoji>) {
        companion object {
            fun fromState(state: AppState): Props {
                return Props(recentEmojis = state.reactions.recentEmojis)
            }
        }
    }

    /**
     *  @return <p>The view index at which the header of the given category starts, or 0 if the
     *  category is not displayed.</p>
     *
     *  @param category (ReactionCategory) <p>Category for the item</p>
     */
    fun getStartIndexForCategory(category: ReactionCategory): Int {
        // A result of 0 also matches the first displayed category, so the caller can't tell it
        // apart from a category that isn't shown.
        return displayedCategoriesWithStartIndex[category] ?: 0
    }
}
