/*
 * Holds a group's profile fields as read from JSON, with fallback cover and image URLs and a merge
 * that keeps earlier permissions.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Group(
        val id: String,
        val slug: String,
        val name: String,
        val description: String? = null,
        val forms: List<String>? = null,
        val admins: List<String>? = null,
        val image: String? = null,
        val cover: String? = null,
        val owner: String? = null,
        val creator: String? = null,
        val public: Boolean = true,
        @SerializedName("_me") val me: GroupMe? = GroupMe(),
        val can: Can? = null

) {

    val coverUrlOrDefault: String
        get() = cover ?: "https://storage.googleapis.com/example-bucket/defaults/cover.jpg"

    val imageUrlOrDefault: String
        get() = image ?: "https://storage.googleapis.com/example-bucket/defaults/avatar-reading-group.png"

    /**
     * Keeps old.can only when this group's can is null, and takes every other field from this
     * group, so a newer fetch that lacks permissions keeps the previous ones.
     */
    fun merge(old: Group) = copy(
            can = can ?: old.can
    )

}
