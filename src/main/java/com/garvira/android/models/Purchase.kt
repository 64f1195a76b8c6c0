package com.garvira.android.models

import analytics.AnalyticsTracker

/**
 * Reports under one fixed message; the form id and reason go in params, and "reason" is null when
 * no reason is passed.
 */
fun AnalyticsTracker.purchaseFailure(
    formId: String,
    reason: PurchaseFailureReason? = null,
    e: Throwable? = null,
) {
    reportError(
        msg = "purchase failure",
        // The throwable is only attached when the reason is missing or unknown
        err = if (reason == null || reason is PurchaseFailureReason.Unknown) e else null,
        params = mapOf(
            "form" to formId,
            "reason" to reason?.toString(),
        )
    )
}
