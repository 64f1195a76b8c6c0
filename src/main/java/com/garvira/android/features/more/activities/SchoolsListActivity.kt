/*
 * Shows the schools as a paged Epoxy list in one of two modes read from the launching intent: INFO
 * when opened via start and CHOOSER when opened via launchForResult. In onCreate the activity
 * connects to the store, maps each AppState to Props holding the current user's school count, and
 * hands those Props to the nested controller. The controller uses the count to choose between the
 * empty placeholder and the loading footer. In CHOOSER mode, tapping a school returns its string
 * to the caller as the result intent's data and closes the screen; other modes use the cells'
 * default click.
 */
package com.garvira.android.features.more.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder.EmptyPlaceholderModel
import com.garvira.android.components.EmptyDataSourcePlaceholder.Data as PlaceholderData
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SchoolCells
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getSchoolListMode
import com.garvira.android.extensions.putSchoolListMode
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseActivity
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import kotlinx.android.synthetic.main.activity_epoxy_list.*

class SchoolsListActivity : BaseActivity() {

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epoxy_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        // Reading controller here is its first use, so the lazy block runs now and reads the mode
        // from the intent.
        recyclerView.adapter = controller.adapter

        // Every mapped Props is pushed into the controller, and its setter forces a model rebuild.
        connect(
            store,
            this,
            { mapProps(it) },
            { props, _ -> controller.props = props }
        )
    }

    override fun onDestroy() {
        // Clears the RecyclerView's reference to the controller's adapter before the activity goes
        // away.
        recyclerView.adapter = null
        super.onDestroy()
    }

    // State

    data class Props(
        val totalItemCount: Int? = null
    )

    private fun mapProps(state: AppState): Props {
        /**
         * The count is looked up by the authenticated id; a missing id or entry gives null, so the
         * controller shows no placeholder and keeps the loading footer.
         */
        return Props(totalItemCount = state.users.schoolCounts[state.auth.id])
    }

    // Builder

    private val controller: EpoxyController by lazy {
        // Only the chooser mode hands the selected school back to the caller
        EpoxyController(this, resolveMode(), when (resolveMode()) {
            SchoolCells.CellMode.CHOOSER -> ::onCellSelected
            else -> null
        })
    }

    // Params

    private fun resolveMode(): SchoolCells.CellMode {
        // Throws if the intent carries no mode, as happens when the activity is started without
        // start or launchForResult.
        return intent?.getSchoolListMode() ?: throw IllegalStateException()
    }

    // Result

    private fun onCellSelected(contextName: String) {
        val intent = Intent()
        // The school string is sent back through Uri.parse, so the caller reads it from the
        // result's data.
        intent.data = Uri.parse(contextName)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Launcher

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, SchoolsListActivity::class.java)
            intent.putSchoolListMode(SchoolCells.CellMode.INFO)
            context.startActivity(intent)
        }

        fun launchForResult(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.context, SchoolsListActivity::class.java)
            intent.putSchoolListMode(SchoolCells.CellMode.CHOOSER)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    // EpoxyController

    private class EpoxyController(
        owner: LifecycleOwner,
        private val mode: SchoolCells.CellMode,
        private val onCellClick: ((String) -> Unit)? = null
    ) : BasePagedEpoxyController<String>(owner) {

        var props: Props = Props()
            set(value) {
                field = value
                // A forced rebuild is needed because the header and footer depend on props, not
                // only on the paged items.
                requestForcedModelBuild()
            }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
            val items = DataSources.currentSchool(owner)

            return items
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // A null item makes require throw IllegalArgumentException, so this builder assumes
            // every item it is given is present.
            require(item != null)

            return SchoolCells.SchoolCell(
                owner,
                SchoolCells.Data(item, mode).apply {
                    // invoke returns a non-null Unit, so the default handler runs only when no
                    // chooser callback was supplied.
                    onClick = { schoolId, context ->
                        onCellClick?.invoke(schoolId)
                                ?: SchoolCells.defaultOnClick(schoolId, context)
                    }
                }
            )
        }

        override fun addHeaderModels(currentPosition: Int) {
            super.addHeaderModels(currentPosition)

            // Only a count of exactly 0 adds the placeholder; null or any positive count adds no
            // header.
            when (props.totalItemCount) {
                null -> {}
                0 -> {
                    EmptyPlaceholderModel(
                        PlaceholderData(
                            titleResId = R.string.error_no_matching_schools,
                            imageResId = R.drawable.placeholder_schools
                        )
                    ).addTo(this)
                }
            }
        }

        override fun addFooterModels(currentPosition: Int) {
            val props = props
            // The loader is dropped once currentPosition reaches the count: with a count of 20,
            // position 12 shows it and position 20 does not.
            if (props.totalItemCount == null || currentPosition < props.totalItemCount) {
                SpacerModel("LoadSpacer", 8f).addTo(this)
                LoadingCell(key = "LoadIndicator").addTo(this)
            }

            // The trailing spacer is added in every case, after the optional loader.
            SpacerModel("FooterSpacer", 16f).addTo(this)

            super.addFooterModels(currentPosition)
        }
    }
}
