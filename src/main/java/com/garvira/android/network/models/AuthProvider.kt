/*
 * Lists the auth providers, each carrying an analyticsName string, and routes Gson serialization
 * through the nested adapter named by the @JsonAdapter annotation.
 */
package com.garvira.android.network.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

@JsonAdapter(AuthProvider.JsonAdapter::class)
enum class AuthProvider (val analyticsName: String) {
    APPLE("Apple"),
    CLEVER("Clever"),
    CNED("CNED"),
    EMAIL("Email"),
    ESIDOC("Esidoc"),
    FACEBOOK("Facebook"),
    GAR("GAR"),
    GOOGLE("Google"),
    HARLEQUIN("Harlequin"),
    HARPERCOLLINS("HarperCollins"),
    MICROSOFT("Microsoft"),
    SIMONSCHUTER("simonschuster"),
    TWITTER("Twitter"),
    WSJ("WSJ"),
    UNKNOWN("unknown"),
    ;

    /**
     * Hands every constant, with UNKNOWN as the second argument, to EnumJsonAdapter; both
     * overrides only delegate to its read and write.
     */
    class JsonAdapter : EnumJsonAdapter<AuthProvider>(values(), UNKNOWN) {
        override fun read(reader: JsonReader) = super.read(reader)

        override fun write(writer: JsonWriter, provider: AuthProvider?) {
            super.write(writer, provider)
        }
    }
}
