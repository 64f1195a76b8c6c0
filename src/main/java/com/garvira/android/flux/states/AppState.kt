package com.garvira.android.flux.states

import com.garvira.android.models.PrivacyValue
import java.util.UUID

// Drops SCHOOLMATES unless the current user belongs to at least one school
fun List<PrivacyValue>.forCurrentUser(state: AppState): List<PrivacyValue> {
  // A missing entry for the current user and an empty school list both count as having no school.
  val hasSchool = state.users.schools[state.auth.id]?.any() == true
  return this.filter { !(it == PrivacyValue.SCHOOLMATES && !hasSchool) }
}

/**
 * Ids built with this prefix can be told apart from ids that lack it by a prefix check.
 */
const val LOCAL_ID_PREFIX = "LOCAL-"

/**
 * The random UUID makes each generated id distinct, e.g. "LOCAL-" followed by 36 UUID characters.
 */
fun generateLocalId(): String =
  "${LOCAL_ID_PREFIX}${UUID.randomUUID()}"
