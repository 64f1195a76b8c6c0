/*
 * Turns a failed purchase HTTP response into a typed reason that can give the user a localized
 * message. fromHttpError parses the error body as a JSON map, then picks a case by status code:
 * 403 alone, 406 by the rejected field, or 402 by the Stripe error code; any other status becomes
 * Unknown. Each case resolves its own string resource in getUserMessage. StripeError folds many
 * Stripe codes and decline codes into a smaller set of messages.
 */
package com.garvira.android.models

import android.content.Context
import app.core.AppConfig
import com.garvira.android.extensions.readBodyString
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import retrofit2.HttpException
import com.garvira.android.R

/**
 * Sealed, so a when over these reasons needs no else branch once it covers each subclass.
 */
sealed class PurchaseFailureReason {
    /**
     * Text comes from the given Context's resources, so it follows that Context's locale.
     */
    abstract fun getUserMessage(context: Context): CharSequence

    /**
     * The object cases carry no data; each one only picks a fixed string resource.
     */
    object AlreadyPurchased : PurchaseFailureReason() {
        override fun getUserMessage(context: Context): CharSequence =
            context.getString(R.string.purchase_error_already_purchased)
    }

    object UnknownTaxRates : PurchaseFailureReason() {
        override fun getUserMessage(context: Context): CharSequence =
            context.getString(R.string.purchase_error_unknown_tax_rates)
    }

    object NoCreditCard : PurchaseFailureReason() {
        override fun getUserMessage(context: Context): CharSequence =
            context.getString(R.string.purchase_error_no_credit_card)
    }

    object NoSalesRights : PurchaseFailureReason() {
        override fun getUserMessage(context: Context): CharSequence =
            context.getString(R.string.purchase_error_no_sales_rights)
    }

    object InvalidAmount : PurchaseFailureReason() {
        override fun getUserMessage(context: Context): CharSequence =
            context.getString(R.string.purchase_error_invalid_amount)
    }

    /**
     * Built only for a 402 whose code is requires-action and whose body has a string
     * client_secret, which is this case's only data.
     */
    data class AuthenticationRequired(val clientSecret: String) : PurchaseFailureReason() {
        /**
         * Returns empty text, since this case carries a secret rather than an error message for
         * the user.
         */
        override fun getUserMessage(context: Context): CharSequence = ""

        // The client secret is left out of the string form.
        override fun toString() = "AuthenticationRequired"
    }

    /**
     * Filled from the 402 body keys code, decline_code, status and error; status arrives as a JSON
     * number and is narrowed to Int.
     */
    data class StripeError(
        val code: String,
        val declineCode: String?,
        val status: Int?,
        val error: String?,
    ) : PurchaseFailureReason() {
        /**
         * The decline code is checked only when code is card_declined. Example: card_declined with
         * lost_card gives the generic declined message, while expired_card gives the expired-card
         * message whatever the decline code is.
         */
        override fun getUserMessage(context: Context): CharSequence = context.getString(
            when (code) {
                "expired_card" -> R.string.purchase_error_card_expired
                "balance_insufficient" -> R.string.purchase_error_insufficient_funds
                "card_declined" -> when (declineCode) {
                    "card_not_supported" -> R.string.purchase_error_card_not_supported
                    "currency_not_supported" -> R.string.purchase_error_currency_not_supported
                    "expired_card" -> R.string.purchase_error_card_expired
                    "insufficient_funds" -> R.string.purchase_error_insufficient_funds
                    "withdrawal_count_limit_exceeded" -> R.string.purchase_error_insufficient_funds
                    "card_velocity_exceeded" -> R.string.purchase_error_card_velocity_exceeded
                    "call_issuer" -> R.string.purchase_error_call_issuer
                    "approve_with_id" -> R.string.purchase_error_approve_with_id
                    "lost_card" -> R.string.purchase_error_card_declined
                    "no_action_taken" -> R.string.purchase_error_card_declined
                    "not_permitted" -> R.string.purchase_error_card_declined
                    "new_account_information_available" -> R.string.purchase_error_invalid_account
                    "invalid_account" -> R.string.purchase_error_invalid_account
                    "pickup_card" -> R.string.purchase_error_card_declined
                    "revocation_of_authorization" -> R.string.purchase_error_card_declined
                    "revocation_of_all_authorizations" -> R.string.purchase_error_card_declined
                    "security_violation" -> R.string.purchase_error_card_declined
                    "service_not_allowed" -> R.string.purchase_error_card_declined
                    "stolen_card" -> R.string.purchase_error_card_declined
                    "stop_payment_order" -> R.string.purchase_error_card_declined
                    "try_again_later" -> R.string.purchase_error_card_declined
                    "do_not_honor" -> R.string.purchase_error_card_declined
                    "do_not_try_again" -> R.string.purchase_error_card_declined
                    "fraudulent" -> R.string.purchase_error_card_declined
                    "generic_decline" -> R.string.purchase_error_card_declined
                    "restricted_card" -> R.string.purchase_error_card_declined
                    "transaction_not_allowed" -> R.string.purchase_error_card_declined
                    // A missing decline code falls back to the same retry message as an
                    // unrecognized one.
                    null -> R.string.purchase_error_unknown_try_again
                    else -> R.string.purchase_error_unknown_try_again
                }
                else -> R.string.purchase_error_unknown_try_again
            }
        )
    }

    /**
     * Keeps the raw status and body text for any response that no other case matched, including
     * one whose body failed to parse.
     */
    data class Unknown(
        val statusCode: Int,
        val body: String?,
    ) : PurchaseFailureReason() {
        override fun getUserMessage(context: Context): CharSequence =
            context.getString(R.string.purchase_error_unknown_try_again)
    }

    companion object {
        /**
         * Reads only the status code and the error body from the exception.
         */
        fun fromHttpError(error: HttpException): PurchaseFailureReason {
            // Null when the response or its error body is absent; data below then becomes an empty
            // map.
            val body = error.response()?.errorBody()?.readBodyString()
            // A null body, a failed parse and a JSON null all end as an empty map through the
            // elvis, so the lookups below never run on null.
            val data = body?.let {
                try {
                    // Gson reads every JSON number in an untyped map as Double, which is why
                    // status is cast to Double further down.
                    AppConfig.createGson().create().fromJson<Map<String, Any?>>(
                        body,
                        object : TypeToken<Map<String, Any>>() {}.type,
                    )
                } catch (e: JsonParseException) {
                    // Only JsonParseException is caught; any other exception still propagates to
                    // the caller.
                    null
                }
            } ?: emptyMap()

            return when (val statusCode = error.code()) {
                // A 403 needs no body; the status alone selects this case.
                403 -> NoSalesRights
                // A missing, unrecognized or non-string field value falls through to Unknown.
                406 -> when (data["field"]) {
                    "form" -> AlreadyPurchased
                    "amount" -> InvalidAmount
                    "stripe" -> NoCreditCard
                    "zipcode" -> UnknownTaxRates
                    else -> Unknown(statusCode, body)
                }
                402 -> {
                    // Without a string code the 402 cannot be classified, so the whole function
                    // returns Unknown early from inside the when.
                    val stripeErrorCode: String = data["code"] as? String ?: return Unknown(statusCode, body)
                    val clientSecret = data["client_secret"] as? String

                    // Both conditions must hold: requires-action without a client_secret becomes a
                    // StripeError with that code.
                    if (stripeErrorCode == "requires-action" && clientSecret != null) {
                        AuthenticationRequired(clientSecret)
                    } else {
                        // Example: a body status of 402 parses as 402.0 and becomes 402; a missing
                        // or non-numeric status stays null.
                        StripeError(
                            code = stripeErrorCode,
                            declineCode = data["decline_code"] as? String,
                            status = (data["status"] as? Double)?.toInt(),
                            error = data["error"] as? String,
                        )
                    }
                }
                else -> Unknown(statusCode, body)
            }
        }
    }
}
