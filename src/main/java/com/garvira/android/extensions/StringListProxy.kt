package com.garvira.android.extensions

import androidx.annotation.Keep

@Keep
private data class StringListProxy(val values: List<String>)
