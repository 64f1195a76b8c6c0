/*
 * Both public functions pick a label and pass it to showTooltip, which shows it in a new popup
 * under the anchor. The language key comes from primaryLanguage of the default locale.
 */
package tooltips

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garvira.android.R
import com.garvira.android.extensions.primaryLanguage
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import java.util.Locale

/**
 * Shows the name of an emoji of the picker (a long press) in the user's language, English when it
 * has none, its character when it has no name at all.
 */
fun showEmojiTooltip(emoji: EmojiLibrary.Emoji, view: View) {
    val meta = emoji.meta
    // English is tried only when the language has no meta entry. When neither has one, or meta is
    // null, the emoji's character is shown.
    showTooltip(view, (meta?.get(primaryLanguage(Locale.getDefault())) ?: meta?.get("en"))?.name ?: emoji.char)
}

/**
 * Shows the title of a readmoji of the picker (a long press), as showEmojiTooltip does for emojis.
 */
fun showReadmojiTooltip(readmoji: ReadmojiLibrary.Readmoji, view: View) {
    // Uses the same fallback over the titles map: the local title, then the English one, then the
    // character.
    showTooltip(view, readmoji.titles[primaryLanguage(Locale.getDefault())] ?: readmoji.titles["en"] ?: readmoji.char)
}

private fun showTooltip(anchor: View, text: String) {
    val context = anchor.context
    val label = TextView(context).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(context, R.color.white))
        val padding = context.resources.getDimensionPixelSize(R.dimen.listItemSpacing)
        setPadding(padding, padding, padding, padding)
    }
    // The popup is not focusable, so the tooltip doesn't take key focus from the screen under it.
    // Each call shows a new popup.
    PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
        // With a background, a touch outside the tooltip dismisses it.
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.black)))
        isOutsideTouchable = true
        showAsDropDown(anchor)
    }
}
