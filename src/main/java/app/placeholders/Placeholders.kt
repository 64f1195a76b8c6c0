package app.placeholders

import com.garvira.android.models.Bookmark
import com.garvira.android.models.BookmarkedForm
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.SentenceFormSearchResult
import com.garvira.android.models.SentenceSearchResult

/**
 * Fixed dummy models for places that need a value before real data is loaded; fields are empty
 * strings, zero or null rather than real identifiers.
 */
object Placeholders {

    /**
     * purchasedAt is read once when this object is first initialised, so the timestamp does not
     * advance on later reads.
     */
    val purchaseItem = PurchaseItem(
        purchasedAt = EpochTimestamp.now,
        id = "purchase-item-placeholder",
        formId = "form-placeholder",
        currency = "",
    )

    val bookmark = Bookmark(
        urn = "",
        createdAtEpoch = EpochTimestamp.now,
    )

    val bookmarkedForm = BookmarkedForm(
        formId = "",
        characterCount = 0,
    )

    /**
     * Only the Dictionary source variant is built; softWordId and userHasReviews stay null.
     */
    val dictionaryBookmark = DictionaryBookmark(
        source = DictionaryBookmark.Query.Dictionary(
            dictionaryId = "DICTIONARY",
            headword = "",
            definition = "",
        ),
        softWordId = null,
        userHasReviews = null,
    )

    val sentenceSearchResult = SentenceSearchResult(
        type = "",
        resultIndex = 0,
        sentenceId = "",
        translationId = "",
        forms = SentenceFormSearchResult(
            type = "",
            simplified = "",
            traditional = emptyList(),
        ),
    )

}
