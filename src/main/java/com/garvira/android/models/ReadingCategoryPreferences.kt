/*
 * Pairs a reading category with a page count, and maps each category to and from its JSON name.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Locale

@Suppress("unused")
data class ReadingCategoryPreferences(
    val category: Category,
    @SerializedName("pages_read")
    val pagesRead: Int
) {
    @Suppress("unused")
    @JsonAdapter(Category.JsonAdapter::class)
    enum class Category {
        ARTS,
        CHILDREN_TEENS,
        CURRENT_ISSUES,
        HISTORY,
        HUMANITIES,
        LITERATURE,
        MONEY,
        NATURE,
        PERSONAL_DEVELOPMENT,
        SCIENCE,
        UNKNOWN;

        /**
         * Lowercases the constant name and replaces underscores with hyphens, so CHILDREN_TEENS
         * becomes children-teens and PERSONAL_DEVELOPMENT becomes personal-development.
         */
        val serializedName: String get() = name.lowercase(Locale.ROOT).replace('_', '-')


        /**
         * The adapter is built from every constant, UNKNOWN and this naming rule, so renaming a
         * constant also changes its name in JSON.
         */
        class JsonAdapter : EnumJsonAdapter<Category>(values(), UNKNOWN, Category::serializedName)
    }
}
