package com.garvira.android.extensions

import android.graphics.Typeface
import android.text.style.MetricAffectingSpan

/** A span drawing its text in [typeface]; the family name is not used. */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun CustomTypefaceSpan(family: String, typeface: Typeface): MetricAffectingSpan = app.markup.TypefaceSpan(typeface)
