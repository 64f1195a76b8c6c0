package com.garvira.android.extensions

import android.content.DialogInterface

fun List<ActionDialog.Item>.buildClickListener(): DialogInterface.OnClickListener {
    return DialogInterface.OnClickListener { dialogInterface: DialogInterface, which: Int ->
        invokeClickAction(
                this,
                dialogInterface,
                which
        )
    }
}

private fun invokeClickAction(items: List<ActionDialog.Item>, dialogInterface: DialogInterface, which: Int) {
    // which is the clicked row index, so the list order must match the dialog rows. A null action
    // does nothing.
    val item = items[which]
    item.action?.invoke()
}
