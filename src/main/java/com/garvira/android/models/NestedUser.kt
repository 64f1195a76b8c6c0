/*
 * Holds one User in its user property, wrapping it one level deeper.
 */
package com.garvira.android.models

data class NestedUser (
  val user: User
)
