/*
 * Request body holding a single Double named before.
 */
package com.garvira.android.network.models

data class BeforeBody(val before: Double)
