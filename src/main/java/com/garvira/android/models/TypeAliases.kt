/*
 * These are aliases only: any String is accepted wherever each is expected.
 */
package com.garvira.android.models

/** Ids and image URLs, which the API sends as plain strings. */
typealias UserId = String

typealias PublisherId = String

typealias Image = String
