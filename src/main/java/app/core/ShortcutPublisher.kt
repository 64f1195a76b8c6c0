/*
 * Publishes up to three recently read forms as launcher shortcuts. observeStore hands the store,
 * the owner, LastReadFormsSelector and ShortcutPublishAction to connect on API 25 and up. The
 * action forwards the current selection to publishDynamicShortcuts, which clears all dynamic
 * shortcuts for null or replaces them with one per form.
 */
package app.core

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.putFormId
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Shelf
import com.garvira.android.tabbar.TabbarMainActivity
import app.image.ImageUrls
import app.core.AppHolder.cache as picassoCache

object ShortcutPublisher : AppComponent {

    fun observeStore(owner: LifecycleOwner) {
        // ShortcutManager exists only from API 25 (N_MR1), so older devices never register.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            store.connect(owner, LastReadFormsSelector, ShortcutPublishAction)
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    fun publishDynamicShortcuts(forms: List<Form>?) {
        val shortcutManager = appContext.getSystemService(ShortcutManager::class.java)

        // Without forms, every dynamic shortcut is removed
        if (forms == null) {
            shortcutManager!!.removeAllDynamicShortcuts()
            return
        }

        // Create the dynamic shortcuts on demand
        val shortcuts = forms.map {
            val url = ImageUrls.withWidth(
                it.imageUrlOrDefault,
                appContext.resources.getDimensionPixelOffset(R.dimen.shortcutIconSize)
            ) + "\n"
            // Looks only in the in-memory cache, under a key built from the icon-sized image URL;
            // nothing is downloaded here, so an image not in the cache falls back to the add-book
            // resource.
            val bitmap = picassoCache.get(url)

            // We ask new shortcuts to load the bitmaps from the cache and then fail to a default resource
            val icon = bitmap?.let { b ->
                Icon.createWithBitmap(b) ?: Icon.createWithResource(appContext, R.drawable.ic_action_add_book)
            } ?: Icon.createWithResource(appContext, R.drawable.ic_action_add_book)

            // A null shortTitle becomes an empty short label.
            ShortcutInfo.Builder(appContext, it.id)
                .setShortLabel(it.shortTitle ?: "")
                .setLongLabel(it.title)
                .setIcon(icon)
                .setIntent(Intent(appContext, TabbarMainActivity::class.java).apply {
                    action = "FORM_SHORTCUT"
                    putFormId(it.id)
                })
                .build()
        }

        // Calling this method should update all published dynamic shortcuts with the same id
        shortcutManager!!.setDynamicShortcuts(shortcuts)
    }

    private object LastReadFormsSelector : (AppState) -> List<Form>? {
        override fun invoke(state: AppState): List<Form>? {
            // Example: last-read items a, b, c, d where b is missing from state.forms.objects give
            // a, c, d. A null at any step (no shelves for the user id, no last-read shelf, no
            // items) yields null, which clears the shortcuts.
            return state.shelves.slugUserShelves[state.auth.id]
                ?.get(Shelf.Slug.LAST_READ)
                ?.items
                ?.mapNotNull { state.forms.objects[it] }
                ?.take(3)
        }
    }

    private object ShortcutPublishAction : (List<Form>?, List<Form>?) -> Unit {
        override fun invoke(current: List<Form>?, previous: List<Form>?) {
            // The previous selection is ignored; every selection passed in republishes the whole
            // set.
            publishDynamicShortcuts(current)
        }
    }

}
