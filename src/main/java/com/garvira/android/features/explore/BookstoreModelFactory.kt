/*
 * Turns each bookstore content entry into the Epoxy model that renders it, choosing the model
 * class by the entry's subtype. Entries that need lifecycle-aware behaviour get the lifecycle
 * owner passed through. The caller's list position is used only to give separators an id, and
 * unknown entries yield no model.
 */
package com.garvira.android.features.explore

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.bookstore.BookstoreCarouselEpoxyModel
import com.garvira.android.components.bookstore.BookstoreImageEpoxyModel
import com.garvira.android.components.bookstore.SeparatorEpoxyModel
import com.garvira.android.components.bookstore.CrosslineAuthorsEpoxyModel
import com.garvira.android.components.bookstore.CrosslineCardsEpoxyModel
import com.garvira.android.components.bookstore.BookstoreCrosslineFormsEpoxyModel
import com.garvira.android.components.bookstore.BookstoreCrosslineUsersEpoxyModel
import com.garvira.android.components.bookstore.BookstoreEmbeddedFormEpoxyModel
import com.garvira.android.models.BookstoreContent

/**
 * Only forwards to the private extension and returns null when the content has no model, so the
 * caller can skip that entry.
 */
internal fun createModel(
    content: BookstoreContent,
    lifecycleOwner: LifecycleOwner,
    position: Int
): EpoxyModel<*>? = content.buildModel(
    lifecycleOwner = lifecycleOwner,
    position = position
)

/**
 * The when is an expression, so it must cover every content subtype. Only separators get an id
 * here, built from position: separators at indexes 3 and 7 become BookstoreSeparator3 and
 * BookstoreSeparator7.
 */
private fun BookstoreContent.buildModel(
    lifecycleOwner: LifecycleOwner,
    position: Int
): EpoxyModel<*>? = when (this) {
    is BookstoreContent.Carousel -> BookstoreCarouselEpoxyModel(
        carousel = this
    )
    is BookstoreContent.Crossline.Authors -> CrosslineAuthorsEpoxyModel(
        owner = lifecycleOwner,
        crosslineAuthors = this
    )
    is BookstoreContent.Crossline.Cards -> CrosslineCardsEpoxyModel(
        crosslineCards = this
    )
    is BookstoreContent.Crossline.Forms -> BookstoreCrosslineFormsEpoxyModel(
        owner = lifecycleOwner,
        crosslineForms = this
    )
    is BookstoreContent.Crossline.Users -> BookstoreCrosslineUsersEpoxyModel(
        owner = lifecycleOwner,
        crosslineUsers = this
    )
    is BookstoreContent.EmbeddedForm -> BookstoreEmbeddedFormEpoxyModel(
        owner = lifecycleOwner,
        embeddedForm = this
    )
    is BookstoreContent.Image -> BookstoreImageEpoxyModel(
        image = this
    )
    is BookstoreContent.Separator -> SeparatorEpoxyModel(
        separator = this
    ).apply { id("BookstoreSeparator${position}") }
    is BookstoreContent.Unknown -> null
}
