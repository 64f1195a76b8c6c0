/*
 * Function object that passes current and previous props unchanged to the activity's fetchBook.
 */
package com.garvira.android.features.reader.activities

internal class FetchBookFunction(private val receiver: ReaderActivity) : (FetchBookProps, FetchBookProps?) -> Unit {
    override operator fun invoke(props: FetchBookProps, prevProps: FetchBookProps?) {
        receiver.fetchBook(props, prevProps)
    }
}
