/*
 * Request body pairing content with created, which defaults to EpochTimestamp.now.seconds when not
 * given.
 */
package com.garvira.android.network.models

import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.RawUserContent

data class CreatedTextBody(val content: RawUserContent, val created: Double = EpochTimestamp.now.seconds)
