/*
 * Thin forwarders that reach the same metadata builders as properties, top-level functions or
 * extension functions. Each returns exactly the map its builder returns, and one extra extension
 * logs an event with no metadata.
 */
package analytics

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedType
import com.garvira.android.models.Form
import com.garvira.android.models.PostingContext
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext

/*
 * The metadata builders of AnalyticsKt.kt in the forms their callers use.
 */
val Form.formMetadata: Map<String, Any?> get() = formMetadata()

fun formMetadata(form: Form): Map<String, Any?> = form.formMetadata()

/**
 * All three Form entry points end in the same formMetadata() extension call, so each one returns
 * the same map for a given form.
 */
fun Form.metadata(): Map<String, Any?> = formMetadata()

/**
 * Unlike the Form variants, this needs the AppState, because the builder it forwards to takes one.
 */
fun ReadingContext.metadata(state: AppState): Map<String, Any?> = readingContextMetadata(state)

fun feedTypeMetadata(feedType: FeedType, state: AppState): Map<String, Any?> = feedType.feedTypeMetadata(state)

fun postingContextMetadata(postingContext: PostingContext, state: AppState): Map<String, Any?> =
    postingContext.postingContextMetadata(state)

fun readingActivitySourceMetadata(source: ReadingActivitySource, state: AppState): Map<String, Any?> =
    source.readingActivitySourceMetadata(state)

/** Logs the named event without metadata. */
fun AnalyticsTracker.onAnalyticsEvent(eventName: String) = logEvent(eventName)
