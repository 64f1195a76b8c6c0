package com.garvira.android.flux.requests

import app.network.TermsOfUseApi
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier

// Resolves the client from the Koin root scope when constructed.
class QueensgateClientLookup(qualifier: Qualifier? = null) : KoinComponent {
    /**
     * With a null qualifier the default binding is used; resolution fails here if none is
     * registered.
     */
    val value: TermsOfUseApi = getKoin().get(qualifier = qualifier)
}
