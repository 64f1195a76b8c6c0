/*
 * Response model pairing an id with its UserContent.
 */
package com.garvira.android.network.models

import com.garvira.android.models.UserContent

data class CommentResponse(val id: String, val content: UserContent)
