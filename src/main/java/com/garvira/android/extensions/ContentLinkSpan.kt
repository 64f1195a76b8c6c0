/*
 * Makes a span of rendered text clickable according to the TextContent it wraps, so that a click
 * opens a user profile, a web link or an e-mail composer. The span is drawn in the link colour
 * without an underline.
 */
package com.garvira.android.extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.garvira.android.models.TextContent
import com.garvira.android.R

internal class ContentLinkSpan(
  private val context: Context,
  private val textContent: TextContent,
) : ClickableSpan() {

  override fun onClick(widget: View) {
    val userId = textContent.userId
    val href = textContent.href
    val email = textContent.email

    // The first non-null field wins, in the order user id, link, e-mail; when all three are null,
    // a click does nothing.
    if (userId != null) {
      context.openUserProfile(userId)
    } else if (href != null) {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
      try {
        context.startActivity(intent)
      } catch (e: ActivityNotFoundException) {
        // No app can open the link; nothing to do.
      }
    } else if (email != null) {
      val intent = Intent(Intent.ACTION_SEND)
      intent.type = "message/rfc822"
      intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
      try {
        context.startActivity(Intent.createChooser(intent, ""))
      } catch (e: ActivityNotFoundException) {
        // No app can send the e-mail; nothing to do.
      }
    }
  }

  override fun updateDrawState(ds: TextPaint) {
    // The superclass applies the default link styling first, so the two lines below replace its
    // underline and colour.
    super.updateDrawState(ds)

    ds.isUnderlineText = false
    ds.color = ContextCompat.getColor(context, R.color.link)
  }
}

internal typealias ContentClickableSpan = ContentLinkSpan
