/*
 * Holds a comment count that may be null; toString labels it as Props.
 */
package com.garvira.android.components

data class CommentCountProps(
    val commentCount: Int?
) {
    override fun toString(): String = "Props(commentCount=$commentCount)"
}
