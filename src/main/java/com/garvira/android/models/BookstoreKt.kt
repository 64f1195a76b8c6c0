/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.garvira.android.models

class BookstoreKt
