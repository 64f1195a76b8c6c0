/*
 * Request body holding a single name field, serialized under the key name.
 */
package com.garvira.android.network.models

data class NameBody(val name: String)
