/*
 * Models what an item costs and how it was paid for. Store offers are decoded by a purchase-method
 * string, and paid records are decoded by which currency key the JSON holds. Money is an integer
 * in hundredths of a currency unit and is divided by 100 before AuthorFormatter formats it.
 * DisplayComparator gives stores a fixed order by method for display.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.garvira.android.extensions.JsonObjectTypeAdapter
import app.core.AppComponent
import app.core.AppConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Comparator

sealed class Price {

    /**
     * Gson sends Store decoding through TypeAdapter, which picks a subclass from the "method"
     * discriminator string.
     */
    @JsonAdapter(Store.TypeAdapter::class)
    sealed class Store(val method: String) {

        abstract val licence: PurchaseLicence?
        abstract val key: String

        data class PublisherCredits(
            override val key: String,
            val amount: Int,
            @SerializedName("publisher_currency") val publisherCurrency: String,
            override val licence: PurchaseLicence? = null
        ) : Store(Methods.PUBLISHER_CREDITS)

        data class Stripe(
            override val key: String,
            val amount: Int,
            val currency: String? = null,
            val credits: Int? = null,
            @SerializedName("max_amount") val maxAmount: Int? = null,
            @SerializedName("includes_taxes") val includesTaxes: Boolean? = null,
            override val licence: PurchaseLicence? = null
        ) : Store(Methods.STRIPE) {

            /**
             * The total adds credits to amount before formatting, so amount 899 with credits 100
             * formats as 9.99; null credits count as 0.
             */
            val formattedPrice: String?
                get() = AuthorFormatter.formatCurrency(((amount + (credits ?: 0)) / 100.0).toDouble(), currency)

            /**
             * This is null when no max_amount was sent.
             */
            val formattedMaxAmount: String?
                get() = maxAmount?.let { AuthorFormatter.formatCurrency(it / 100.0, currency) }
        }

        data class Free(
            override val key: String,
            @SerializedName("granted_by_catalog") val grantedByCatalog: String? = null,
            @SerializedName("granted_by_course") val grantedByCourse: String? = null,
            @SerializedName("granted_by_school") val grantedBySchool: String? = null
        ) : Store(Methods.FREE) {
            /**
             * Free fixes licence at null in its body instead of taking it as a constructor
             * parameter.
             */
            override val licence: PurchaseLicence? = null
        }

        data class MediumEmployee(
            override val key: String,
            override val licence: PurchaseLicence? = null
        ) : Store(Methods.MEDIUM_EMPLOYEE)

        data class SimonSchuster(
            override val key: String,
            override val licence: PurchaseLicence? = null
        ) : Store(Methods.SIMON_SCHUSTER)

        /**
         * Unknown is a field-less singleton used for any unrecognised method, with a fixed key of
         * "unknown".
         */
        object Unknown : Store(Methods.UNKNOWN) {
            override val licence: PurchaseLicence? = null
            override val key = "unknown"
        }

        object Methods {
            const val STRIPE = "stripe"
            const val PUBLISHER_CREDITS = "publisher-credits"
            const val FREE = "free"
            const val MEDIUM_EMPLOYEE = "medium-employee"
            const val SIMON_SCHUSTER = "simonschuster"
            const val UNKNOWN = "unknown"
        }

        class TypeAdapter : DiscriminatedTypeAdapter<Store>("method") {
            override fun readObject(jsonObject: JsonObject, type: String): Store {
                // A fresh Gson is built from AppConfig on every call and decodes the
                // already-parsed object into the chosen subclass.
                val gson = AppConfig.createGson().create()
                return when (type) {
                    Methods.FREE -> gson.fromJson(jsonObject, Free::class.java)
                    Methods.MEDIUM_EMPLOYEE -> gson.fromJson(jsonObject, MediumEmployee::class.java)
                    Methods.PUBLISHER_CREDITS -> gson.fromJson(jsonObject, PublisherCredits::class.java)
                    Methods.SIMON_SCHUSTER -> gson.fromJson(jsonObject, SimonSchuster::class.java)
                    Methods.STRIPE -> gson.fromJson(jsonObject, Stripe::class.java)
                    else -> Unknown
                }
            }
        }

        // Orders stores by method for display; amounts break ties within the same paid method.
        class DisplayComparator : Comparator<Store> {
            /**
             * Null arguments fail with IllegalArgumentException. For the pairs these branches
             * decide, MediumEmployee and SimonSchuster come first, then PublisherCredits, then
             * Stripe, then Free, and Unknown comes last.
             */
            override fun compare(o1: Store?, o2: Store?): Int {
                val lhs = requireNotNull(o1)
                val rhs = requireNotNull(o2)
                return when {
                    lhs is Free -> when {
                        rhs is Free -> 0
                        rhs is Unknown -> -1
                        else -> 1
                    }
                    lhs is MediumEmployee -> when {
                        rhs is MediumEmployee -> 0
                        else -> -1
                    }
                    lhs is PublisherCredits -> when {
                        rhs is MediumEmployee -> 1
                        // Publisher-credit offers sort by ascending amount, so 300 comes before
                        // 500.
                        rhs is PublisherCredits -> lhs.amount.compareTo(rhs.amount)
                        rhs is SimonSchuster -> 1
                        else -> -1
                    }
                    lhs is SimonSchuster -> when {
                        rhs is SimonSchuster -> 0
                        else -> -1
                    }
                    lhs is Stripe -> when {
                        // Stripe sorts after the employee, credit and SimonSchuster methods, and
                        // before Free and Unknown.
                        rhs is MediumEmployee || rhs is PublisherCredits || rhs is SimonSchuster -> 1
                        // Stripe offers sort by amount alone, ignoring credits and currency.
                        rhs is Stripe -> lhs.amount.compareTo(rhs.amount)
                        else -> -1
                    }
                    lhs is Unknown -> when {
                        rhs is Unknown -> 0
                        else -> 1
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }

    /**
     * Checkout splits a purchase into the charged amount and the credits applied to it, both in
     * hundredths.
     */
    data class Checkout(
        val amount: Int,
        val currency: String? = null,
        val credits: Int? = null,
        val licence: PurchaseLicence? = null
    ) : Price() {

        /**
         * With amount 500 and credits 200 this gives 7.00, which is the full price before credits
         * are deducted.
         */
        val formattedPrice: String?
            get() = AuthorFormatter.formatCurrency(((amount + (credits ?: 0)) / 100.0).toDouble(), currency)

        /**
         * Only the charged part is formatted here, so the same example gives 5.00.
         */
        val formattedChargedAmount: String?
            get() = AuthorFormatter.formatCurrency((amount / 100.0).toDouble(), currency)

        /**
         * The result is null when credits are null, zero or negative; the example above gives
         * 2.00.
         */
        val formattedCreditAmount: String?
            get() = credits?.takeIf { it > 0 }?.let { AuthorFormatter.formatCurrency((it / 100.0).toDouble(), currency) }
    }

    @JsonAdapter(Paid.TypeAdapter::class)
    sealed class Paid {

        data class Stripe(
            val amount: Int,
            val credits: Int? = null,
            val currency: String
        ) : Paid()

        data class PublisherCredits(
            val amount: Int,
            @SerializedName("publisher_currency") val publisherCurrency: String
        ) : Paid()

        object Unknown : Paid()

        class TypeAdapter : JsonObjectTypeAdapter<Paid>(), AppComponent {

            /**
             * The subtype is chosen by which keys are present rather than by a discriminator.
             * publisher_currency is checked first, so an object with both keys decodes as
             * PublisherCredits, and one with neither key becomes Unknown.
             */
            override fun parseJsonObject(gson: Gson, obj: JsonObject): Paid = when {
                obj.has("publisher_currency") -> gson.fromJson(obj, PublisherCredits::class.java)
                obj.has("currency") -> gson.fromJson(obj, Stripe::class.java)
                else -> Unknown
            }
        }
    }
}
