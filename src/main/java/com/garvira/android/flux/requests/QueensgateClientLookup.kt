package com.garvira.android.flux.requests

import app.network.TermsOfUseApi
import rc.c
import names.a_2

// Resolves the client from the Koin root scope when constructed.
class QueensgateClientLookup(qualifier: a_2? = null) : c {
    /**
     * With a null qualifier the default binding is used; resolution fails here if none is
     * registered.
     */
    val value: TermsOfUseApi = getKoin().get(qualifier = qualifier)
}
