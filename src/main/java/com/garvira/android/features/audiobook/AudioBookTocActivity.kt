package com.garvira.android.features.audiobook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.garvira.android.R
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.loadCover
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.setFormId
import com.garvira.android.features.bookmarks.BookmarksFragment
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.ui.base.ConfigurableActivity
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.tabs.TabLayout
import app.core.AppHolder.imageLoader

/**
 * Shows the table of contents and bookmarks of one audiobook form as tabs, with the current player
 * form's cover in a clickable header.
 */
class AudioBookTocActivity : ConfigurableActivity() {
    companion object {
        /**
         * The form id travels in the intent extras; formId() throws if it is absent, so always
         * start this screen through here.
         */
        fun start(context: Context, formId: String) {
            context.startActivity(Intent(context, AudioBookTocActivity::class.java).apply {
                putExtras(Bundle().apply { setFormId(formId) })
            })
        }
    }

    /**
     * Built once and handed out by getConfig(), so the tab renderer always receives the same
     * provider instance.
     */
    private val tabRendererProvider by lazy {
        object : TabRenderer.TabRendererProvider {
            override val fragmentManager get() = supportFragmentManager
            override val tabLayout: TabLayout get() = findViewById(R.id.tabs)
            override val containerId get() = R.id.contentContainer
            override val defaultTabType: TabRenderer.TabType get() = TabType.CONTENT
            /**
             * Props depend only on the form id from the intent, never on the state, so equal props
             * let the renderer skip rebuilding tabs.
             */
            override fun buildTabRendererProps(state: AppState): TabRenderer.TabRendererProps =
                TabRenderProps(formId())
        }
    }

    override val config: TabRenderer.TabRendererProvider get() {
        return tabRendererProvider
    }

    /**
     * Throws IllegalStateException when the activity was launched without a form id in its extras.
     */
    private fun formId() = intent?.extras?.getFormId() ?: throw IllegalStateException()

    enum class TabType : TabRenderer.TabType {
        CONTENT, BOOKMARKS;
    }

    private class TabRenderProps(private val formId: String) : TabRenderer.TabRendererProps {
        /**
         * Tab order follows the enum declaration order: content first, then bookmarks.
         */
        override val tabTypes get() = AudioBookTocActivity.TabType.values().toList()

        override fun createFragment(
            tabRenderer: TabRenderer,
            tabType: TabRenderer.TabType
        ): Fragment {
            // The cast throws ClassCastException if a tab type from another enum is passed in.
            return when (tabType as TabType) {
                TabType.CONTENT -> AudioTocFragment.newInstance(formId)
                TabType.BOOKMARKS -> BookmarksFragment.newInstance(formId, null, null)
            }
        }

        override fun getTabTextResId(tabType: TabRenderer.TabType) =
            when (tabType as TabType) {
                TabType.CONTENT -> R.string.tab_content
                TabType.BOOKMARKS -> R.string.tab_bookmarks
            }

        /**
         * Equality by form id is what lets the tab renderer treat props from successive states as
         * unchanged.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TabRenderProps) return false

            if (formId != other.formId) return false

            return true
        }

        override fun hashCode(): Int {
            return formId.hashCode()
        }

        override fun toString(): String {
            return "TabRenderProps(formId=$formId)"
        }
    }

    private class Props(
        val form: Form?,
    ) {
        /**
         * The header follows the form the audiobook player holds, not the form id from the intent;
         * form is null while that form is not in the store.
         */
        constructor(state: AppState) : this(
            form = state.forms.objects[state.audioBookPlayer.formId],
        )

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Props) return false

            if (form != other.form) return false

            return true
        }

        override fun hashCode(): Int {
            val result = form?.hashCode() ?: 0
            return result
        }

        override fun toString(): String {
            return "Props(form=$form)"
        }
    }

    /**
     * A null form clears the title to an empty string and hides the cover header.
     */
    private fun render(props: Props, old: Props?) {
        supportActionBar?.title = props.form?.title.orEmpty()

        props.form?.let { updateForm(form = it, previous = old?.form) }
            ?: clearForm()
    }

    private fun updateForm(form: Form, previous: Form?) {
        // Skips reloading the cover when the same form's image URL is unchanged; the click
        // listener set for that form is kept.
        if (form.id == previous?.id && form.imageUrlOrDefault == previous?.imageUrlOrDefault) return

        imageLoader().loadCover(form).into(findViewById<ImageView>(R.id.coverImage))

        findViewById<ConstraintLayout>(R.id.coverContainer).apply {
            visibility = View.VISIBLE
            setOnClickListener { this@AudioBookTocActivity.openBook(form.id) }
        }
    }

    private fun clearForm() {
        imageLoader().cancelRequest(findViewById<ImageView>(R.id.coverImage))

        findViewById<ConstraintLayout>(R.id.coverContainer).apply {
            visibility = View.GONE
            setOnClickListener(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_toolbar)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Renders once per change of Props, with the previous Props passed as old (null on the
        // first render).
        connect(store, this, { Props(it) }, this::render)
    }
}
