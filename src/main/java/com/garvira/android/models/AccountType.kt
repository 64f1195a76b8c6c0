/*
 * Account role enum read and written through its nested adapter; parse hands raw JSON text to a
 * fresh Gson, which applies that adapter.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.Gson

@com.google.gson.annotations.JsonAdapter(AccountType.JsonAdapter::class)
enum class AccountType {
    STUDENT, TEACHER, UNKNOWN;

    companion object {
        fun parse(value: String): AccountType {
            return Gson().fromJson(value, AccountType::class.java)
        }
    }

    class JsonAdapter : EnumJsonAdapter<AccountType>(
            values(),
            UNKNOWN
    )
}
