/*
 * Exposes a user-authored item's name, account type, avatar, content, report, title and timestamp,
 * each nullable so implementers may omit any.
 */
package com.garvira.android.components

import com.garvira.android.models.AccountType
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserName
import com.garvira.android.models.UserReport

interface UserItem {
    val userName: UserName?
    val title: String?
    val userAccountType: AccountType?
    val content: UserContent?
    val userAvatarUrl: String?
    val userReport: UserReport?
    val timestamp: EpochTimestamp?
}
