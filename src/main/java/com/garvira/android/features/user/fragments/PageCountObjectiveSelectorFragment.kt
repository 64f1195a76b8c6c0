/*
 * Shows a bottom sheet listing page-count reading objectives and saves the one the user taps.
 * onViewCreated reads the current objective from the store, builds an Epoxy list around it, and
 * dispatches UserRequests.UpdateReadingObjectives with the picked count before dismissing. Once
 * the view has started, the list scrolls to the row of the current objective, and a show event is
 * logged.
 */
package com.garvira.android.features.user.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.CellView
import com.garvira.android.components.SectionMedium
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.ReadingObjectives
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BaseEpoxyController
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.core.AppComponent

class PageCountObjectiveSelectorFragment : BaseBottomSheetFragment(), AppComponent {

    /**
     * Null when the fragment was not built through newInstance; it is passed along with the update
     * request.
     */
    private val currentContext: String? get() = arguments?.getString("context")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The sheet can only be set up on show, once the dialog's design_bottom_sheet view exists.
        dialog.setOnShowListener { di -> configureBottomSheet(dialog, di) }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_page_count_objective_selector, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SectionMedium>(R.id.sectionTitle).bind(
            SectionMedium.Data(
                titleResId = R.string.pages,
                backgroundResId = R.drawable.section_background
            )
        )

        val context = view.resources
        val state = store.state
        val initialPageCount = state.currentUser?.readingObjectives?.pageCount
        // Rows only ever pass a non-null count, and the sheet is dismissed after any selection.
        val epoxyController = EpoxyController(context, initialPageCount) { pageCount ->
            if (pageCount != null) {
                store.dispatch(
                    UserRequests.UpdateReadingObjectives(
                        ReadingObjectives(
                            pageCount
                        ), currentContext
                    )
                )
            }
            dismiss()
        }
        view.findViewById<RecyclerView>(R.id.recylerView).adapter = epoxyController.adapter
        epoxyController.requestModelBuild()

        // Runs once the view lifecycle reaches STARTED. If the current objective has no row, the
        // model is null and no scroll happens.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            val currentModel = epoxyController.currentPageCountModel
            if (currentModel != null) {
                val position = epoxyController.adapter.getModelPosition(currentModel)
                // getModelPosition gives a negative value when the model is not in the adapter.
                if (position >= 0) {
                    view.findViewById<RecyclerView>(R.id.recylerView).scrollToPosition(position)
                }
            }

            eventReporter.logEvent("Show Reading Goal Selector")
        }
    }

    private class EpoxyController(
        private val resources: Resources,
        private val currentPageCount: Int?,
        private val onPageCountSelected: (pageCount: Int?) -> Unit
    ) : BaseEpoxyController() {

        /**
         * Set only while building models and only for the row whose count equals the current
         * objective. It stays null when there is no objective or its value has no row.
         */
        var currentPageCountModel: EpoxyModel<*>? = null
            private set

        override fun buildModels() {
            // Steps of 1 below 50, 5 below 100 and 10 up to 5000; the current objective is kept in the list.
            val numbers = generateSequence(1) { i ->
                val factor = if (i < 50) 1
                else if (i < 100) 5
                else if (i < 5000) 10
                else return@generateSequence null
                // An off-step current value is placed between two steps. Example with current
                // value 57: at i = 55 the factor is 5 and 57 lies in 56..59, so 57 is emitted. At
                // i = 57 the sequence goes to 57 / 5 * 5 + 5 = 60 and is back on the grid. Without
                // a current value the list is 1..50, then 55..100, then 110..5000. Counts below 1
                // or above 5000 never appear.
                val value = if (currentPageCount != null && currentPageCount in (i + 1 until i + factor)) {
                    currentPageCount
                } else i / factor * factor + factor
                return@generateSequence value
            }

            for (pageCount in numbers) {
                val item = CellView.CellItem(
                    CellView.CellData(
                        title = resources.getQuantityString(R.plurals.pages, pageCount, pageCount),
                        endIconResId = if (currentPageCount != null && pageCount == currentPageCount) R.drawable.ic_checkmark else 0
                    ).apply {
                        onClick = {
                            onPageCountSelected(pageCount)
                        }
                    }
                )
                if (currentPageCount != null && pageCount == currentPageCount) {
                    currentPageCountModel = item
                }
                // The order in which models are added decides their adapter positions, so
                // scrolling by model lines up.
                item.addTo(this)
            }
        }
    }

    companion object {

        fun newInstance(context: String) = PageCountObjectiveSelectorFragment().apply {
            arguments = Bundle().apply { putString("context", context) }
        }

        private fun configureBottomSheet(dialog: Dialog, di: DialogInterface?) {
            // Returns quietly if the dialog has no Material bottom sheet container.
            val bottomSheet = dialog.findViewById<FrameLayout?>(com.google.android.material.R.id.design_bottom_sheet) ?: return
            val behavior = BottomSheetBehavior.from<FrameLayout?>(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Opens the sheet fully expanded. Because the collapsed state is skipped, dragging it
            // down hides the sheet instead of stopping at the peek height.
            behavior.skipCollapsed = true
            behavior.isHideable = true
        }
    }
}
