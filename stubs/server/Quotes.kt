// Backend stand-in: the quotes of the app's backend (a sentence of a segmentation that someone
// highlighted, annotated or bookmarked), shared by the reader and annotation endpoints.
package stubs.server

class StoredQuote(val id: String, val formId: String, val segmentationId: String, val sentenceId: Int, val text: String)

class QuoteBook {
    val quotes = linkedMapOf<String, StoredQuote>()
}

val ServerState.quoteBook get() = part { QuoteBook() }

/** models.Quote as anyone sees it. */
fun quoteJson(quote: StoredQuote): Map<String, Any?> = mapOf(
    "id" to quote.id,
    "text" to quote.text,
    "form" to quote.formId,
    "sentence" to quote.sentenceId,
    "segmentation" to quote.segmentationId,
)
