// Stand-in for Firebase Performance's URL connection wrapper (com.google.firebase.perf), which no
// registry serves here: a host tracing service. This plain stand-in traces nothing and hands the
// connection back as it is.
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {
    @JvmStatic
    fun instrument(wrapped: Any): Any = wrapped
}
