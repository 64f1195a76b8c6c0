package com.garvira.android.extensions

import android.view.Menu
import com.garvira.android.R
import com.garvira.android.models.Acl

/**
 * Edit and delete are only visible when the user has the respective permission;
 * edit is also hidden when [readOnly] is set.
 */
fun Menu.setMenuItemsVisibility(can: Acl.Can?, readOnly: Boolean) {
    // A null can hides both items, and readOnly hides only edit.
    findItem(R.id.action_edit)?.let { it.isVisible = can?.edit == true && !readOnly }
    findItem(R.id.action_delete)?.let { it.isVisible = can?.delete == true }
}
