/*
 * Drives a panel in a ConstraintLayout that shows either a dictionary or a translation fragment,
 * following reader state in the store. bind connects to the store, maps each AppState to Props,
 * and calls render with the new and previous Props. render compares them to decide whether to
 * replace the fragment, or hides the panel when neither key is set. dictionaryFragment is shared
 * by showDictionary, the exit animation's end callback and bind. Calling bind again replaces any
 * earlier subscription, and unbind stops updates.
 */
package com.garvira.android.features.reader

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.features.dictionary.DictionaryFragment
import com.garvira.android.features.dictionary.TranslationFragment
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext

/**
 * Shows and hides the [DictionaryFragment] as necessary depending on the current state of
 * 1. `AppState.Reader.dictionaryKey`
 * 2. `AppState.Reader.translationKey`
 * 3. `AppState.reader.selection`
 */
class ReaderDictionaryPanelController(
        private val fragmentManager: FragmentManager,
        private val hostLayout: ConstraintLayout,
        private val hostContainer: ViewGroup
) : AppComponent {
    /**
     * Null while unbound.
     */
    private var subscription: StoreConnection? = null
    /**
     * Stays set during the exit animation and is cleared only when that animation ends.
     */
    private var dictionaryFragment: Fragment? = null

    fun bind(owner: LifecycleOwner) {
        // Terminating first stops an earlier subscription from also rendering into the same
        // container when bind is called twice.
        subscription?.terminate()
        subscription = this.store.connect(owner, { Props.fromState(it) }, ::render)
        // Visibility here follows only whether a fragment is currently held.
        hostContainer.visibility = if (dictionaryFragment != null) View.VISIBLE else View.GONE
    }

    fun unbind() {
        subscription?.terminate()
        subscription = null
    }

    private fun hideDictionary() {
        // Returns early when nothing is shown, so state changes with no key do nothing.
        val oldFragment = dictionaryFragment ?: return
        // Cancelling ends any running animation before the exit animation starts.
        hostContainer.animation?.cancel()
        val animation = AnimationUtils.loadAnimation(hostContainer.context, R.anim.exit)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            // The fragment is removed only after the exit animation finishes, so its content stays
            // on screen while the panel animates out. commitAllowingStateLoss lets the removal run
            // even after state has been saved.
            override fun onAnimationEnd(animation: Animation) {
                hostContainer.visibility = View.GONE
                dictionaryFragment = null
                fragmentManager.beginTransaction()
                        .remove(oldFragment)
                        .commitAllowingStateLoss()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        hostContainer.startAnimation(animation)
    }

    /**
     * The dictionary key takes precedence: if both keys are set, only the dictionary is shown. The
     * panel is rebuilt only when the key or the selection differs from the previous props, so an
     * unrelated state change keeps the current fragment.
     */
    private fun render(props: Props, prevProps: Props?) {
        val newDictionaryKey = props.dictionaryKey
        val newTranslationKey = props.translationKey
        if (newDictionaryKey != null) {
            val currentDictionaryKey = prevProps?.dictionaryKey
            if (newDictionaryKey != currentDictionaryKey ||
                    props.selection != prevProps?.selection) {
                val fragment = DictionaryFragment.create(newDictionaryKey, props.postingContext)
                showDictionary(fragment, props.selection, animate = true)
            }
        } else if (newTranslationKey != null) {
            val currentTranslationKey = prevProps?.translationKey
            if (newTranslationKey != currentTranslationKey ||
                    props.selection != prevProps?.selection) {
                val fragment = TranslationFragment.newInstance(newTranslationKey, TranslationFragment.Factory.Source.READER, null)
                // Animates only when the translated text changed. A new selection with the same
                // text replaces the fragment without animating.
                showDictionary(fragment, props.selection, newTranslationKey.text != prevProps?.translationKey?.text)
            }
        } else {
            hideDictionary()
        }
    }

    private fun showDictionary(fragment: Fragment, selection: ReaderSelection?, animate: Boolean) {
        val constraints = ConstraintSet()
        constraints.clone(hostLayout)

        // With a layout height of 1000, a selection top of 300 is below 500, so the bias is 1 and
        // the panel sits at the bottom, away from the selection. With no selection, the top counts
        // as 0, which also gives bias 1.
        val showTop = (selection?.boundingRect?.top ?: 0f) < hostLayout.height / 2
        if (showTop) {
            constraints.setVerticalBias(hostContainer.id, 1f)
        } else {
            constraints.setVerticalBias(hostContainer.id, 0f)
        }
        constraints.applyTo(hostLayout)

        // Cancelled first: ending a running exit animation clears the field and hides the
        // container, which the lines below then set again.
        hostContainer.animation?.cancel()
        dictionaryFragment = fragment
        // replace swaps out whatever fragment the container currently holds.
        fragmentManager.beginTransaction()
                .replace(hostContainer.id, fragment)
                .commitAllowingStateLoss()
        if (animate) {
            hostContainer.startAnimation(AnimationUtils.loadAnimation(hostContainer.context, R.anim.enter))
        }
        hostContainer.visibility = View.VISIBLE
    }

    /**
     * render compares these fields one by one against the previous Props.
     */
    private data class Props(
            val selection: ReaderSelection?,
            val dictionaryKey: DictionaryKey.Dictionary?,
            val translationKey: DictionaryKey.Translation?,
            val postingContext: PostingContext?) {
        companion object {
            /**
             * postingContext is null when the reader has no reading context.
             */
            fun fromState(state: AppState): Props = Props(
                    selection = state.reader.selection,
                    dictionaryKey = state.reader.dictionaryKey,
                    translationKey = state.reader.translationKey,
                    postingContext = state.reader.readingContext?.asHighlightPostingContext)
        }
    }
}
