/*
 * Many names, as functions and as properties, for the same few header values, all read through the
 * xGarvira properties: a count, a relative count, privacy, a deprecation date and a segmentation
 * value.
 */
package com.garvira.android.extensions

import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RelativeCount
import java.util.Date
import okhttp3.Headers
import okhttp3.ResponseBody

/*
 * The X-Garvira response headers of GarviraExtensionsKt.kt under the names the requests read them
 * by. A missing or malformed header reads as null.
 */
fun countFromHeaders(headers: Headers): Int? = headers.xGarviraCount

fun privacyFromHeaders(headers: Headers): PrivacyValue? = headers.xGarviraPrivacy

fun relativeCountFromHeaders(headers: Headers): RelativeCount? = headers.xGarviraCountRelative

/**
 * A function and a property share this name; their JVM names differ, so both can exist.
 */
fun Headers.countHeaderValue(): Int? = xGarviraCount

val Headers.countHeaderValue: Int? get() = xGarviraCount

fun Headers.xGarviraCountValue(): Int? = xGarviraCount

val Headers.xGarviraCountValue: Int? get() = xGarviraCount

fun Headers.totalCount(): Int? = xGarviraCount

/**
 * Another alias of the same count; all of them return the same value for the same headers.
 */
val Headers.totalCountValue: Int? get() = xGarviraCount

val Headers.countRelative: RelativeCount? get() = xGarviraCountRelative

val Headers.relativeCount: RelativeCount? get() = xGarviraCountRelative

fun Headers.relativeTotalCount(): RelativeCount? = xGarviraCountRelative

fun Headers.xGarviraPrivacyValue(): PrivacyValue? = xGarviraPrivacy

fun Headers.xGarviraDeprecatedDate(): Date? = xGarviraDeprecated

fun Headers.newSegmentationHeader(): String? = xGarviraNewSegmentation

/** The body as a string, left readable for later consumers. */
fun ResponseBody.readBodyString(): String = stringRetained()

/**
 * Renamed on the JVM because the readBodyString extension already compiles to
 * readBodyString(ResponseBody).
 */
@JvmName("readBodyStringOf")
fun readBodyString(body: ResponseBody): String = body.stringRetained()
