/*
 * Shows an Acl's privacy state as an image button and opens a privacy selection dialog when the
 * button is tapped. setProps and setEnabled both lead to refreshIcon, which cancels any pending
 * image load and then shows either a tinted privacy icon or a course, school or reading-group
 * picture loaded into one shared Target. The dialog's choice comes back through SelectorCallback,
 * which rebuilds Props from store state and tells listener only when the Acl really changes. Child
 * views are found once and then kept in a cache keyed by view id.
 */
package com.garvira.android.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.core.AppComponent
import app.core.AppHolder
import com.garvira.android.R
import com.garvira.android.extensions.getSupportFragmentManager
import com.garvira.android.extensions.roundCorners
import com.garvira.android.extensions.tint
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Acl
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.School
import com.garvira.android.ui.PrivacyDialogFragment
import com.squareup.picasso.Target
import com.squareup.picasso.Picasso
import app.image.ImageUrls

class PrivacyIndicator(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Filled lazily by findCachedView; an id that is not found is not stored, so a later lookup
     * searches the view tree again.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()
    
    init {
        // Inflation must come before the lookup below, because view X1 exists only once the layout
        // is attached to this view.
        View.inflate(context, R.layout.U2, this)
        (findCachedView(R.id.X1) as ImageButton).setOnClickListener { showSelector() }
    }
    
    /**
     * Every call refreshes the icon, even if the new props equal the old ones.
     */
    fun setProps(newProps: Props?) {
        props = newProps
        refreshIcon()
    }
    
    /**
     * refreshIcon reads isEnabled to decide whether the button is clickable, so a change of
     * enabled state has to redraw.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        refreshIcon()
    }
    
    var listener: OnPrivacyChangedListener? = null
    var selectorTitle: String? = null
    
    private var props: Props? = null
    
    interface OnPrivacyChangedListener {
        fun onPrivacyChanged(acl: Acl)
    }
    
    /**
     * One instance is handed to each dialog, so every selection is routed back into this view.
     */
    private val selectorCallback = SelectorCallback()
    private inner class SelectorCallback : PrivacyDialogFragment.OnPrivacySelectedListener, AppComponent {
        
        // Nothing happens without props or an Acl; choosing a value that yields an equal Acl
        // neither updates props nor calls the listener.
        override fun onPrivacySelected(privacyValue: PrivacyValue) {
            props?.acl?.let {
                val newAcl = it.withPrivacyValue(privacyValue)
                if (newAcl != it) {
                    // Props.create is used again so the course, school or group matches the new
                    // Acl's vignette.
                    setProps(Props.create(store.state, newAcl))
                    listener?.onPrivacyChanged(newAcl)
                }
            }
        }
    }
    
    private fun showSelector() {
        
        // Without props or an Acl no dialog is shown.
        val curProps = props ?: return
        val acl = curProps.acl ?: return
        
        val selectorBuilder = PrivacyDialogFragment.PrivacyDialogBuilder()
        // An explicit selectorTitle takes priority; otherwise the course name is used, then the
        // school name, then a generic string.
        val title = selectorTitle ?: when {
            curProps.course != null -> context.getString(R.string.o4, curProps.course.name)
            curProps.school != null -> context.getString(R.string.o4, curProps.school.name)
            else -> context.getString(R.string.n4)
        }
        
        selectorBuilder.title = title
        selectorBuilder.privacyValues = acl.allowedValues
        selectorBuilder.selectedPrivacyValue = acl.value
        selectorBuilder.courseId = acl.courseId
        selectorBuilder.schoolId = acl.schoolId
        selectorBuilder.build().apply {
            listener = selectorCallback
            show(this@PrivacyIndicator.context.getSupportFragmentManager(), null)
        }
    }
    
    /**
     * Kept in a field because cancelRequest in refreshIcon has to be given this same object to
     * stop its pending load.
     */
    private val imageCallback = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
            (findCachedView(R.id.X1) as ImageButton).setImageBitmap(bitmap?.roundCorners(0f, 0))
        }
        
        override fun onPrepareLoad(drawable: Drawable?) {}
        
        override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {}
    }

    private fun refreshIcon() {
    
        // Cancelling first keeps a late bitmap from earlier props from replacing the new icon, and
        // clearing the image keeps a stale icon from showing while the new one loads.
        AppHolder.getImageLoader().cancelRequest(imageCallback)
        (findCachedView(R.id.X1) as ImageButton).setImageResource(0)
    
        val acl = props?.acl
        if (acl == null) {
            (findCachedView(R.id.X1) as ImageButton).isVisible = false
            return
        }
        val thumb = acl.vignette
        when (thumb) {
            is Acl.Vignette.Value -> {
                // A value whose icon is 0 leaves the button without an image.
                thumb.privacyValue.icon.takeIf { it != 0 }?.let {
                    val drawable = AppCompatResources.getDrawable(context, it)
                        ?.tint(ContextCompat.getColor(context, R.color.J))
                    (findCachedView(R.id.X1) as ImageButton).setImageDrawable(drawable)
                }
            }
            is Acl.Vignette.Course -> {
                props?.course?.imageUrlOrDefault?.let {
                    // The requested image is sized so that its smallest side equals dimension I.
                    val size = resources.getDimensionPixelSize(R.dimen.I)
                    AppHolder.getImageLoader().load(ImageUrls.withSmallestSide(it, size)).into(imageCallback)
                }
            }
            is Acl.Vignette.School -> {
                props?.school?.imageUrlOrDefault?.let {
                    val size = resources.getDimensionPixelSize(R.dimen.I)
                    AppHolder.getImageLoader().load(ImageUrls.withSmallestSide(it, size)).into(imageCallback)
                }
            }
            is Acl.Vignette.ReadingGroup -> {
                props?.readingGroup?.imageUrlOrDefault?.let {
                    val size = resources.getDimensionPixelSize(R.dimen.I)
                    AppHolder.getImageLoader().load(ImageUrls.withSmallestSide(it, size)).into(imageCallback)
                }
            }
            is Acl.Vignette.Unknown -> { }
        }
        
        (findCachedView(R.id.X1) as ImageButton).apply {
            // Only the owner can change user, course or school privacy
            isClickable = this@PrivacyIndicator.isEnabled && acl.ownerId == props?.currentUserId && when(acl) {
                is Acl.User -> true
                is Acl.Course -> true
                is Acl.School -> true
                else -> false
            }
            // Every non-null Acl makes the button visible, even an Unknown vignette that leaves it
            // blank.
            isVisible = true
        }
        
    }

    fun findCachedView(resId: Int): View? {
        return viewCache[resId] ?: findViewById<View>(resId)?.also { viewCache[resId] = it }
    }
    
    data class Props(val acl: Acl?, val currentUserId: String?, val course: Course?, val school: School?, val readingGroup: Group?) {
        companion object {
            /**
             * Only the entity that matches the vignette type is looked up. For example, a Course
             * vignette with courseId c1 takes the course from state.courses.courses["c1"] and
             * leaves school and readingGroup null. A null state yields Props holding only the Acl.
             */
            fun create(state: AppState?, acl: Acl?): Props {
                val thumb = acl?.vignette
                return Props(
                    acl,
                    state?.auth?.id,
                    (thumb as? Acl.Vignette.Course)?.courseId?.let { courseId -> state?.courses?.courses?.get(courseId) },
                    (thumb as? Acl.Vignette.School)?.schoolId?.let { schoolId -> state?.schools?.schools?.get(schoolId) },
                    (thumb as? Acl.Vignette.ReadingGroup)?.readingGroupId?.let { groupId -> state?.groups?.readingGroups?.get(groupId) }
                )
            }
        }
    }
}
