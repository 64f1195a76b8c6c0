/*
 * Loads a read-aloud author's avatar once the button has been laid out, sizing the image URL to
 * the button's measured width and height.
 */
package com.garvira.android.features.readaloud

import android.view.View
import android.widget.ImageButton
import com.squareup.picasso.Picasso
import com.garvira.android.extensions.ImageTransform
import app.image.ImageUrls

class ReadAloudCellImageListener(val props: ReadAloudCell.CellProps, val button: ImageButton) :
    View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removing itself first means only the first layout change triggers a load.
        view.removeOnLayoutChangeListener(this)
        // bind attaches this listener only after it has checked that readAloud is not null.
        Picasso.get().load(
            ImageUrls.withSize(
                props.readAloud!!.user.imageUrl,
                button.width,
                button.height
            )
        )
            .transform(ImageTransform())
            .into(button)
    }
}
