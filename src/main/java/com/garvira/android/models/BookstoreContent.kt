/*
 * Models the typed blocks of bookstore content and decodes them from JSON. Each concrete subtype
 * passes a discriminator string to the base constructor, and the companion Adapter, attached by
 * the class-level JsonAdapter annotation, maps that same string back to a subtype when reading.
 * Carousel and the Crossline family nest their own data classes for items, variants, buttons and
 * headers, pointing to BookstoreTarget for navigation. A new subtype needs both a constructor
 * string and a matching branch in readObject, or its entries decode as Unknown.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(BookstoreContent.Adapter::class)
sealed class BookstoreContent(
    private val type: String
) {
    data class Image(
        @SerializedName("image")
        val imageUrl: String
    ) : BookstoreContent("image")

    /**
     * The key is spelled "carrousel" here and in readObject; both must change together, or
     * carousels decode as Unknown.
     */
    data class Carousel(
        val items: List<Item>
    ) : BookstoreContent("carrousel") {

        data class Item(
            val desktop: Variant,
            val mobile: Variant
        )

        /**
         * The buttons object may be absent, so buttonGroup is nullable; the image and target have
         * no such allowance.
         */
        data class Variant(
            @SerializedName("image")
            val imageUrl: String,
            val target: BookstoreTarget,
            @SerializedName("buttons")
            val buttonGroup: ButtonGroup?
        )

        data class ButtonGroup(
            val position: Position,
            val main: Button,
            val secondary: Button?
        ) {
            enum class Position {
                LEFT, RIGHT, CENTER
            }
        }

        data class Button(
            val target: BookstoreTarget,
            val title: String
        )
    }

    /**
     * Shared shape for horizontal rows: each variant carries its own list plus an optional header
     * and "see_all" target.
     */
    sealed class Crossline(type: String) : BookstoreContent(type) {
        abstract val header: Header?
        abstract val seeAll: BookstoreTarget?

        data class Header(
            val title: String,
            val description: String?
        )

        data class Cards(
            @SerializedName("cards")
            val items: List<Item>,
            override val header: Header?,
            @SerializedName("see_all")
            override val seeAll: BookstoreTarget?
        ) : Crossline("crossline-cards") {

            data class Item(
                val title: String,
                @SerializedName("image")
                val imageUrl: String,
                val target: BookstoreTarget
            )
        }

        /**
         * For example, {"type":"crossline-forms","forms":["a","b"]} decodes to Forms(formIds=[a,
         * b], header=null, seeAll=null).
         */
        data class Forms(
            @SerializedName("forms")
            val formIds: List<String>,
            override val header: Header?,
            @SerializedName("see_all")
            override val seeAll: BookstoreTarget?
        ) : Crossline("crossline-forms")

        data class Users(
            @SerializedName("users")
            val userIds: List<String>,
            override val header: Header?,
            @SerializedName("see_all")
            override val seeAll: BookstoreTarget?
        ) : Crossline("crossline-users")

        data class Authors(
            @SerializedName("authors")
            val authorIds: List<String>,
            override val header: Header?,
            @SerializedName("see_all")
            override val seeAll: BookstoreTarget?
        ) : Crossline("crossline-authors")
    }

    data class EmbeddedForm(
        @SerializedName("form")
        val formId: String
    ) : BookstoreContent("form")

    /**
     * Separator has no fields, so equality is by class alone; the constant hashCode keeps equal
     * instances hashing alike.
     */
    class Separator : BookstoreContent("separator") {
        override fun equals(other: Any?) = other is Separator
        override fun hashCode() = 42
    }

    /**
     * Like Separator, every Unknown equals every other, so lists holding unrecognized entries
     * still compare equal.
     */
    class Unknown : BookstoreContent("unknown") {
        override fun equals(other: Any?) = other is Unknown
        override fun hashCode() = 42
    }

    // Deserializes each entry into the subtype matching its type; unrecognized types become Unknown.
    companion object Adapter : DiscriminatedTypeAdapter<BookstoreContent>() {

        /**
         * Receives the entry's JSON object with its discriminator already read out and returns the
         * matching subtype.
         */
        override fun readObject(jsonObject: JsonObject, type: String): BookstoreContent {
            // A plain Gson instance reads each subtype's fields by their serialized names. An
            // entry whose type is "unknown" or missing from this list falls to the else branch, so
            // it drops its payload and never fails.
            return when (type) {
                "image" -> Gson().fromJson<Image>(jsonObject, Image::class.java)
                "carrousel" -> Gson().fromJson<Carousel>(jsonObject, Carousel::class.java)
                "crossline-cards" -> Gson().fromJson<Crossline.Cards>(
                    jsonObject,
                    Crossline.Cards::class.java
                )
                "crossline-forms" -> Gson().fromJson<Crossline.Forms>(
                    jsonObject,
                    Crossline.Forms::class.java
                )
                "crossline-users" -> Gson().fromJson<Crossline.Users>(
                    jsonObject,
                    Crossline.Users::class.java
                )
                "crossline-authors" -> Gson().fromJson<Crossline.Authors>(
                    jsonObject,
                    Crossline.Authors::class.java
                )
                "form" -> Gson().fromJson<EmbeddedForm>(
                    jsonObject,
                    EmbeddedForm::class.java
                )
                "separator" -> Gson().fromJson<Separator>(
                    jsonObject,
                    Separator::class.java
                )
                else -> Unknown()
            }
        }
    }
}
