package com.garvira.android.models

/**
 * The context under which a document is being read.
 */
interface ReaderContext
