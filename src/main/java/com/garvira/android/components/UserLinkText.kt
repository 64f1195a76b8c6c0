/*
 * Rich text helper that colors links with the link color and routes taps: the "user" link opens
 * this user's profile, and other links go to the parent's handler.
 */
package com.garvira.android.components

import android.content.Context
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.openUserProfile
import app.core.RichTextHelper
import com.garvira.android.R.color as Colors

internal class UserLinkText(context: Context, private val userId: String?) : RichTextHelper(context) {

  override val textColor: Int = ContextCompat.getColor(context, Colors.link_text)

  // The "user" link opens the profile; every other link goes to the default handler.
  private val linkHandler: (String) -> Unit = { url: String ->
    if (url == "user") {
      // With a null userId, tapping the user link does nothing.
      if (userId != null) {
        context.openUserProfile(userId)
      }
    } else {
      super.getLinkHandler()?.invoke(url)
    }
  }

  override fun getLinkHandler(): ((String) -> Unit) = linkHandler
}
