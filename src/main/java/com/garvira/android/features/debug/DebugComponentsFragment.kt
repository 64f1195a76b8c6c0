/*
 * Shows a scrollable gallery of UI components filled with sample data for debugging. The fragment
 * inflates a layout that holds a RecyclerView, gives it the adapter of a private Epoxy controller
 * and asks that controller for one model build. During the build, each addComponent call runs its
 * lambda to make sample models. It wraps them with a title and spacers and adds them as one model
 * group whose id is the title, so sections appear in call order.
 */
package com.garvira.android.features.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R.color as Colors
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.components.CellView.CellData
import com.garvira.android.components.CellView.CellItem
import com.garvira.android.components.LargeSectionView.LargeSectionData
import com.garvira.android.components.LargeSectionView.LargeSectionItem
import com.garvira.android.components.LinkCellView.DefaultLinkCell
import com.garvira.android.components.LinkCellView.LinkCellData
import com.garvira.android.components.NavCellView.Data as NavCellData
import com.garvira.android.components.NavCellView.NavCellItem
import com.garvira.android.components.SectionHeaderView
import com.garvira.android.components.SectionHeaderView.SectionHeaderData
import com.garvira.android.components.SectionMedium.Data
import com.garvira.android.components.SectionMedium.SectionMediumModel
import com.garvira.android.components.SectionSmallView
import com.garvira.android.components.SectionSmallView.SectionData
import com.garvira.android.components.SectionSmallView.SectionItem
import com.garvira.android.components.SpacerModel
import com.garvira.android.ui.base.BaseEpoxyController

class DebugComponentsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              parent: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflates without attaching to the parent, because the fragment manager adds the returned
        // view to the container itself.
        return inflater.inflate(
            Layouts.fragmentDebugComponents, parent, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new controller is made each time the view is created, so each view gets its own
        // controller and freshly built models.
        val controller = EpoxyController()
        view.findViewById<RecyclerView>(Ids.recyclerView).adapter = controller.adapter
        // The adapter is attached first, and requestModelBuild then leads to buildModels, which
        // fills it.
        controller.requestModelBuild()
    }

    private class EpoxyController : BaseEpoxyController() {
        // Groups the component's models under a titled header, separated and padded by spacers.
        private fun addComponent(title: String, component: () -> List<EpoxyModel<*>>) {
            // Heights are in dp, as the heightDp parameter says. A separator is a 1dp strip with
            // the separator colour as its background.
            val spacerHeight = 16f
            val separatorHeight = 1f
            val separatorColor = Colors.separatorColor
            // For a component that returns two models, the group holds eight: TopSpacer, the
            // title, TopSeparator, model 0, ComponentSeparator0, model 1, ComponentSeparator1 and
            // BottomSpacer. An empty list still leaves the title between its spacers.
            val models = mutableListOf<EpoxyModel<*>>(
                SpacerModel("TopSpacer", heightDp = spacerHeight),
                SectionItem(SectionData(title)),
                SpacerModel("TopSeparator", heightDp = separatorHeight, backgroundResId = separatorColor)
            )
            component().forEachIndexed { index, model ->
                models += model
                // Appending the index keeps each separator's id distinct within the group, since
                // one is added after every model, including the last.
                models += SpacerModel("ComponentSeparator$index", heightDp = separatorHeight, backgroundResId = separatorColor)
            }
            models += SpacerModel("BottomSpacer", heightDp = spacerHeight)
            // The title doubles as the group id, so every addComponent call in a build needs a
            // different title.
            EpoxyModelGroup(Layouts.debugComponentGroup, models)
                .id(title)
                .addTo(this)
        }

        /**
         * Each call builds its sample models when the build runs and adds its group in turn, so
         * the order of calls here is the on-screen order.
         */
        override fun buildModels() {

            addComponent("Section Large") {
                // Shown with and without a more button, so both forms can be compared.
                val data1 = LargeSectionData("Section heading")
                val data2 = LargeSectionData("Section heading", moreButtonTitle = "More")
                listOf(LargeSectionItem(data1), LargeSectionItem(data2))
            }

            addComponent("Section Medium") {
                val data1 = Data("Section heading")
                val data2 = Data("Section heading", moreButtonTitle = "More")
                listOf(SectionMediumModel(data1), SectionMediumModel(data2))
            }

            addComponent("Section Small") {
                val data1 = SectionData("Section heading")
                listOf(SectionSmallView.SectionItem(data1))
            }

            addComponent("Section Field") {
                val data1 = SectionHeaderData("Section heading")
                // The second header also carries a label, which is the only difference between the
                // two.
                val data2 = SectionHeaderData("Section heading", label = "Required")
                listOf(SectionHeaderView.SmallSectionItem(data1), SectionHeaderView.SmallSectionItem(data2))
            }

            addComponent("Default Cell") {
                val iconColor = Colors.iconTint
                val cell1 = CellData(
                    title = "Title",
                    label = "Label"
                )
                val cell2 = CellData(
                    startIconResId = Drawables.sampleIcon,
                    iconTintResId = iconColor,
                    title = "Link",
                    label = "Label"
                )
                // Only cell2 and cell3 get a click handler, and it does nothing. The other cells
                // keep whatever CellData holds by default.
                cell2.onClick = {  }
                val cell3 = CellData(
                    endIconResId = Drawables.disclosureIndicator,
                    iconTintResId = iconColor,
                    title = "Link",
                    label = "Label"
                )
                cell3.onClick = {  }
                val cell4 = CellData(
                    title = "Title",
                    bottomDescription = "Description",
                    label = "Label"
                )
                val cell5 = CellData(
                    title = "Title",
                    topDescription = "Description"
                )
                listOf(
                    CellItem(cell1),
                    CellItem(cell2),
                    CellItem(cell3),
                    CellItem(cell4),
                    CellItem(cell5)
                )
            }

            addComponent("Default Link Cell") {
                val cell1 = DefaultLinkCell(LinkCellData(title = "Link"))
                // Each link cell gets a no-op click handler, and the three differ only in the back
                // and forward icon flags.
                cell1.setOnClick {  }
                val cell2 = DefaultLinkCell(LinkCellData(title = "Link", showBackIcon = true))
                cell2.setOnClick {  }
                val cell3 = DefaultLinkCell(LinkCellData(title = "Link", showForwardIcon = true))
                cell3.setOnClick {  }
                listOf(cell1, cell2, cell3)
            }

            addComponent("Nav Cell") {
                val cell1 = NavCellItem(NavCellData(
                    title = "Title",
                    label = "Label"
                ))
                // Both nav cells get a no-op click listener, and the second adds a start icon.
                cell1.setClickListener { }
                val cell2 = NavCellItem(NavCellData(
                    startIconResId = Drawables.sampleIcon,
                    title = "Title",
                    label = "Label"
                ))
                cell2.setClickListener { }
                listOf(cell1, cell2)
            }
        }
    }
}
