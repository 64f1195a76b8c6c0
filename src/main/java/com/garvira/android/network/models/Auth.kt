/*
 * Defines the JSON bodies for authentication requests and the shapes of their responses, all
 * nested in Auth. Most classes rely on Gson's reflective serialization, where each key is the
 * @SerializedName value or else the property name. Password is the exception: its own adapter
 * writes every key by hand and leaves out optional fields when they carry no usable value.
 */
package com.garvira.android.network.models

import com.garvira.android.models.AccountType
import com.garvira.android.models.UserName

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class Auth {

    @JsonAdapter(Password.JsonAdapter::class)
    data class Password(
        val username: String,
        val password: String,
        val client: String,
        val name: UserName? = null,
        val email: String? = null,
        @SerializedName("account_type")
        val accountType: AccountType? = null,
        @SerializedName("accepted_terms_of_use")
        val termsOfUseVersion: String? = null
    ) {
        internal class JsonAdapter : TypeAdapter<Password>() {
            override fun read(reader: JsonReader): Password = TODO()

            override fun write(writer: JsonWriter, value: Password?)
            {
                // A null Password is written as JSON null, so no object is opened.
                if (value == null) {
                    writer.nullValue()
                    return
                }
                writer.beginObject()
                writer.name("username").value(value.username)
                writer.name("password").value(value.password)
                writer.name("client").value(value.client)
                // The name object appears only when a UserName is present, and a null last name is
                // written as an empty string, so first "Ann" with no last name gives
                // {"first":"Ann","last":""}.
                if (value.name != null) {
                    writer.name("name").beginObject()
                    writer.name("first").value(value.name.first)
                    writer.name("last").value(value.name.last ?: "")
                    writer.endObject()
                }
                // Email is left out when it is null, empty or only whitespace, so "  " is never
                // sent.
                if (value.email?.isNotBlank() == true) {
                    writer.name("email").value(value.email)
                }
                if (value.accountType != null) {
                    // The account type is written as the string from its name property.
                    writer.name("account_type").value(value.accountType.name)
                }
                // Only a null version is left out; an empty string is still written.
                if (value.termsOfUseVersion != null) {
                    writer.name("accepted_terms_of_use").value(value.termsOfUseVersion)
                }
                writer.endObject()
            }
        }
    }

    data class OneTimeToken(val token: String, val client: String)

    data class Twitter(val key: String, val secret: String, val client: String)

    data class Facebook(
        val token: String,
        val client: String,
        @SerializedName("accepted_terms_of_use")
        val termsOfUseVersion: String?
    )

    /**
     * The client id is sent under the key "client" rather than the property name.
     */
    data class HarlequinServerToken(@SerializedName("client") val clientId: String)

    data class HarlequinClientToken(
        @SerializedName("jwt") val accessToken: String,
        @SerializedName("client") val clientId: String
    )

    data class Google(
        @SerializedName("code")
        val serverAuthCode: String,
        @SerializedName("client")
        val clientId: String,
        @SerializedName("account_type")
        val accountType: AccountType?,
        @SerializedName("accepted_terms_of_use")
        val termsOfUseVersion: String? = null
    )

    /**
     * Uses the same code, client and redirect_uri keys as OAuthCode, and adds account type and
     * terms version for sign-up; scopes are written as a JSON array.
     */
    data class Microsoft(
        @SerializedName("code")
        val authorizationCode: String,
        @SerializedName("client")
        val clientId: String,
        @SerializedName("redirect_uri")
        val redirectUri: String,
        val scopes: List<String>? = null,
        @SerializedName("account_type")
        val accountType: AccountType? = null,
        @SerializedName("accepted_terms_of_use")
        val termsOfUseVersion: String? = null
    )

    data class OAuthCode(
        @SerializedName("code")
        val authorizationCode: String,
        @SerializedName("client")
        val clientId: String,
        @SerializedName("redirect_uri")
        val redirectUri: String,
        val scopes: List<String>? = null
    )

    data class GAR(val ticket: String, @SerializedName("client") val clientId: String)

    data class Esidoc(
        val uai: String,
        val ticket: String,
        @SerializedName("client") val clientId: String,
        val service: String
    )

    data class Cned(
        val login: String,
        val password: String,
        @SerializedName("client") val clientId: String
    )

    /**
     * Carries two separate client ids, sent as "client" and "apple_client".
     */
    data class Apple(
        @SerializedName("client") val clientId: String,
        @SerializedName("apple_client") val appleClientId: String,
        @SerializedName("code") val authCode: String,
        @SerializedName("redirect_uri") val redirectUri: String
    )

    /**
     * Response to a sign-in, with the session token and the account id.
     */
    data class Result(
        val token: String,
        val id: String,
        @SerializedName("account_deletion_cancelled")
        val accountDeletionCancelled: Boolean = false
    )

    data class ServerAccessToken(val token: String)

    data class ResetPassword(val username: String, val client: String)

    data class ResetPasswordResponse(val email: String? = null)

    data class RedeemInviteBody(val code: String)
}
