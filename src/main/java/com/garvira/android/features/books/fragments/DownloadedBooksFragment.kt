/*
 * Screen that lists downloaded books and lets the user select some of them and delete their
 * assets. The fragment keeps its own mode and pushes each change to the controller, which clears
 * the selection and rebuilds. The controller's selection callback drives whether the delete menu
 * item is enabled. The toolbar's navigation icon, navigation action and visible menu items are
 * rebuilt whenever the mode changes. Deletion is dispatched to the store after the user confirms,
 * and the screen then returns to list mode.
 */
package com.garvira.android.features.books.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.ui.base.EpoxyFragment

class DownloadedBooksFragment : EpoxyFragment() {

    /**
     * Lazy, so the same controller is returned from createEpoxyController every time it is called.
     */
    private val controller: DownloadedBooksEpoxyController by lazy {
        DownloadedBooksEpoxyController(this).apply {
            onSelectedFormIdsChange = { updateMenuItems() }
        }
    }
    /**
     * Mirrors the controller's mode. setDisplayMode is the only place that changes either one.
     */
    private var mode = DisplayMode.LIST

    override fun createEpoxyController() = controller

    override fun getRecyclerView() = view?.findViewById<RecyclerView>(R.id.recyclerView)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(
        R.layout.fragment_downloaded_books, container, false
    )

    override fun onStart() {
        super.onStart()
        // Download states are refreshed on every start, so the list reflects assets that changed
        // while the screen was away.
        store.dispatch(FormsActions.RefreshDownloadStates())
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { onMenuItemClick(it) }
        updateToolbar()
        // Turns off item animations, so rebuilds such as selection toggles redraw cells without
        // any animation.
        view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    /**
     * Updates the toolbar before the controller, so the controller's selection reset sees the
     * edit-mode menu already in place.
     */
    private fun setDisplayMode(value: DisplayMode) {
        if (mode != value) {
            mode = value
            updateToolbar()
            createEpoxyController().mode = value
        }
    }

    private fun showDeleteConfirmation(formIds: Set<String>) {
        AlertDialog.Builder(requireContext())
            .setTitle(
                resources.getQuantityString(
                    R.plurals.delete_downloaded_books_title,
                    formIds.size
                )
            )
            .setMessage(
                resources.getQuantityString(
                    R.plurals.delete_downloaded_books_message,
                    formIds.size
                )
            )
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                formIds.forEach {
                    // Dispatches one delete action per selected id.
                    store.dispatch(
                        FormsActions.DeleteFormAssets(formId = it)
                    )
                }
                // Leaving edit mode also clears the controller's selection.
                setDisplayMode(DisplayMode.LIST)
            }
            .show()
    }

    /**
     * Does nothing if the view or the menu item is missing. Delete is enabled only while at least
     * one form is selected.
     */
    private fun updateMenuItems() {
        view?.findViewById<Toolbar>(R.id.toolbar)?.run {
            menu.findItem(R.id.deleteForms)?.isEnabled =
                createEpoxyController().selectedFormIds.isNotEmpty()
        }
    }

    private fun updateToolbar() {
        view?.findViewById<Toolbar>(R.id.toolbar)?.run {
            when (mode) {
                DisplayMode.LIST -> {
                    setNavigationIcon(R.drawable.ic_arrow_back)
                    setToolbarBackNavigation(this@DownloadedBooksFragment)
                    menu.findItem(R.id.selectForms)?.isVisible = true
                    menu.findItem(R.id.deleteForms)?.isVisible = false
                }
                DisplayMode.EDIT -> {
                    setNavigationIcon(R.drawable.ic_close)
                    // Replaces the back navigation, so tapping close leaves edit mode instead of
                    // leaving the screen.
                    setNavigationOnClickListener { setDisplayMode(DisplayMode.LIST) }
                    menu.findItem(R.id.selectForms)?.isVisible = false
                    menu.findItem(R.id.deleteForms)?.isVisible = true
                    // Needed because entering edit mode starts with an empty selection.
                    updateMenuItems()
                }
            }
        }
    }

    private fun onMenuItemClick(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.selectForms -> {
                this.setDisplayMode(DisplayMode.EDIT)
                true
            }
            R.id.deleteForms -> {
                // The selection is never mutated in place, so the dialog keeps the set exactly as
                // it was when the user tapped delete.
                showDeleteConfirmation(createEpoxyController().selectedFormIds)
                true
            }
            else -> false
        }
}
