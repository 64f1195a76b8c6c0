/*
 * Carries an optional title for updating a form, left null when absent.
 */
package com.garvira.android.network.models

data class FormUpdate(val title: String?)
