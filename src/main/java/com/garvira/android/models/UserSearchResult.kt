/*
 * Search result with a required name and username; the other fields may be null.
 */
package com.garvira.android.models

data class UserSearchResult(
    val name: UserName,
    val username: String,
    val email: String? = null,
    val image: String? = null,
    val product: String? = null
)
