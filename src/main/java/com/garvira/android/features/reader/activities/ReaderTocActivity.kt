/*
 * Screen with the form's title and cover in the header, and content, bookmarks and notes tabs
 * below. start packs the form id, position and reading context into intent extras. TocTabsHost
 * reads them back each time the tab renderer asks for props, and TabRenderProps builds each tab's
 * fragment from them. onCreate sets up the layout and toolbar, then connects to the store, so
 * render runs with Props built from state together with the previous Props.
 */
package com.garvira.android.features.reader.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getReaderPosition
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.loadCover
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setReaderPosition
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.extensions.tintNavigationIcon
import com.garvira.android.features.bookmarks.BookmarksFragment
import com.garvira.android.features.readingactivity.ReadingActivityFragment
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.base.ConfigurableActivity
import com.garvira.android.ui.base.TabRenderer
import com.garvira.android.ui.base.TabRenderer.TabRendererProps
import com.garvira.android.ui.base.TabRenderer.TabRendererProvider
import com.garvira.android.ui.base.TabRenderer.TabType
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_book_toc.*
import com.garvira.android.R
import app.reader.asset.ReaderTocFragment

class ReaderTocActivity : ConfigurableActivity() {

    /**
     * Equality compares only the form, so two snapshots with equal forms count as the same props.
     */
    private class Props(val form: Form?) {
        /**
         * The form is null when the reader has no form id or the forms map holds no entry for it.
         */
        constructor(state: AppState) : this(state.forms.objects[state.reader.formId])

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Props

            if (form != other.form) return false

            return true
        }

        override fun hashCode(): Int {
            return form?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Props(form=$form)"
        }
    }

    /**
     * tabTypes returns these in declaration order, so reordering the constants reorders the tabs.
     */
    enum class Tab : TabType {
        CONTENT,
        BOOKMARKS,
        NOTES,
    }

    companion object {

        /**
         * Only formId is required. Position and reading context may be null, and extractFormId
         * throws if the form id is missing.
         */
        fun start(context: Context, formId: String, position: ReaderPosition?,
                  readingContext: ReadingContext?) {
            val intent = Intent(context, ReaderTocActivity::class.java)
            val bundle = Bundle()

            setFormId(bundle, formId)
            setReaderPosition(bundle, position)
            setReadingContext(bundle, readingContext)

            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Lazy, so the host is created on first access through config and is reused after that.
     */
    private val tabHost by lazy { TocTabsHost(this) }

    override val config: TabRendererProvider get() {
        return tabHost
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_book_toc)

        setSupportActionBar(toolbar)

        supportActionBar?.let { it.tintNavigationIcon(R.drawable.ic_arrow_back_24dp, R.color.navigationIconColor) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This comes after setContentView and the toolbar setup because render writes the action
        // bar title and the cover views.
        store.connect(this, { Props(it) }, ::render)
    }

    /**
     * The !! relies on render attaching this listener only while props.form is non-null.
     */
    private fun openForm(props: Props, @Suppress("UNUSED_PARAMETER") view: View) {
        openBook(this, props.form!!.id)
    }

    private fun extractPosition(): ReaderPosition? {
        return this.intent?.extras?.let { getReaderPosition(it) }
    }

    /**
     * The form id is mandatory: a missing intent, missing extras or missing id all end in
     * IllegalStateException.
     */
    private fun extractFormId(): String {
        return this.intent?.extras?.let { getFormId(it) } ?: throw IllegalStateException()
    }

    private fun extractReadingContext(): ReadingContext? {
        return (this.intent?.extras)?.let { getReadingContext(it) }
    }

    /**
     * The title falls back to an empty string. The cover reloads only when the image URL differs
     * from the previous props. For example, on the first render prevProps is null, so the previous
     * URL is null and any URL triggers a load.
     */
    private fun render(props: Props, prevProps: Props?) {
        supportActionBar?.let {
            it.title = props.form?.title ?: ""
        }


        if (props.form != null) {
            val currentHeroImageUrl = props.form.imageUrlOrDefault
            val prevHeroImageUrl = prevProps?.form?.imageUrlOrDefault

            if (currentHeroImageUrl != prevHeroImageUrl) {
                Picasso.get().loadCover(props.form)
                        .into(coverImage)

                coverContainer.visibility = View.VISIBLE
                coverContainer.setOnClickListener { openForm(props, it) }
            }
        } else {
            // With no form, any pending cover load is cancelled and the container is hidden with
            // its click listener removed.
            Picasso.get().cancelRequest(coverImage)

            coverContainer.visibility = View.GONE
            coverContainer.setOnClickListener(null)
        }
    }


    /**
     * As a data class its equality covers formId, position and reading context.
     */
    private data class TabRenderProps(private val formId: String,
                                      private val currentPosition: ReaderPosition?,
                                      private val readingContext: ReadingContext?
    ) : TabRendererProps {

        override fun createFragment(tabRenderer: TabRenderer, tabType: TabType): Fragment {
            // The cast throws ClassCastException for a TabType that is not a Tab. tabTypes only
            // yields Tab values.
            return when (tabType as Tab) {
                Tab.BOOKMARKS -> BookmarksFragment.newInstance(formId, null, readingContext)
                Tab.CONTENT -> ReaderTocFragment.newInstance(formId, currentPosition)
                Tab.NOTES -> ReadingActivityFragment
                        .newInstance(ReadingActivitySource.Form(formId, readingContext))
            }
        }

        override val tabTypes: List<TabType> get() {
            return Tab.values().toList()
        }

        override fun getTabTextResId(tabType: TabType): Int {
            return when (tabType as Tab) {
                Tab.CONTENT -> R.string.tab_content
                Tab.BOOKMARKS -> R.string.tab_bookmarks
                Tab.NOTES -> R.string.tab_notes
            }
        }
    }


    private class TocTabsHost(private val activity: ReaderTocActivity) : TabRendererProvider {

        override fun buildTabRendererProps(state: AppState): TabRendererProps {
            // The state argument is ignored. Tab props come only from the intent extras that start
            // wrote, and they are re-read on every call.
            return TabRenderProps(activity.extractFormId(), activity.extractPosition(), activity.extractReadingContext())
        }

        override val fragmentManager: FragmentManager get() {
            return activity.supportFragmentManager
        }

        /**
         * tabs is a view from activity_book_toc, so this is valid only after setContentView in
         * onCreate.
         */
        override val tabLayout: TabLayout get() {
            return activity.tabs
        }

        override val defaultTabType: TabType get() {
            return Tab.CONTENT
        }

        override val containerId: Int get() {
            return R.id.container
        }
    }

}
