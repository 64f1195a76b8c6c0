/*
 * Holds a single epoch timestamp as an auth record.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.EpochTimestamp

data class AuthRecord(val timestamp: EpochTimestamp)
