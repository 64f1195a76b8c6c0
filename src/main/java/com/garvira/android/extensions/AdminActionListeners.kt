/*
 * Builds dialog click listeners that run the action of the item at the tapped position. The
 * aliases and the object all delegate to buildClickListener.
 */
package com.garvira.android.extensions

import android.content.DialogInterface

fun List<IconItemAdapter.Item>.buildClickListener(): DialogInterface.OnClickListener {
    return DialogInterface.OnClickListener { dialogInterface: DialogInterface, which: Int ->
        invokeClickAction(
                this,
                dialogInterface,
                which
        )
    }
}

private fun invokeClickAction(items: List<IconItemAdapter.Item>, dialogInterface: DialogInterface, which: Int) {
    // The list must line up with the dialog entries in order; an item whose action is null makes
    // the tap do nothing.
    val item = items[which]
    item.action?.invoke()
}

fun List<IconItemAdapter.Item>.createOnClickListener() = buildClickListener()

fun List<IconItemAdapter.Item>.toDialogClickListener() = buildClickListener()

object AdminActionListeners {
    fun clickListener(items: List<IconItemAdapter.Item>) = items.buildClickListener()
}
