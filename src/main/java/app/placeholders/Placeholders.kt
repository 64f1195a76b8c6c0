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
     * created is read once when this object is first initialised, so the timestamp does not
     * advance on later reads.
     */
    val purchaseItem = PurchaseItem(
        created = EpochTimestamp.now,
        purchaseId = "purchase-item-placeholder",
        formId = "form-placeholder",
        status = "",
    )

    val bookmark = Bookmark(
        quoteId = "",
        created = EpochTimestamp.now,
    )

    val bookmarkedForm = BookmarkedForm(
        formId = "",
        bookmarkCount = 0,
    )

    /**
     * Only the Dictionary query variant is built; the user count and ids stay null.
     */
    val dictionaryBookmark = DictionaryBookmark(
        query = DictionaryBookmark.Query.Dictionary(
            kind = "DICTIONARY",
            languageTag = "",
            word = "",
        ),
        usersCount = null,
        userIds = null,
    )

    val sentenceSearchResult = SentenceSearchResult(
        segmentation = "",
        sentence = 0,
        asset = "",
        text = "",
        form = SentenceFormSearchResult(
            id = "",
            title = "",
            authors = emptyList(),
        ),
    )

}
