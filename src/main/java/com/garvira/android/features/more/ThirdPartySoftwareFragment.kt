/*
 * Shows a screen listing the app's third-party dependencies, grouped by license, from a JSON asset
 * bundled with the app. When the view is created, the fragment makes a controller and starts a
 * coroutine that parses the asset with Gson off the main thread. The coroutine then hands the
 * resulting catalog to the controller, and setting it triggers a model rebuild. Until then, the
 * controller shows only a loading cell. Known licenses get a localized title and a tappable link.
 * Dependencies marked with the custom license come last, each with its own link.
 */
package com.garvira.android.features.more

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.view.View
import androidx.annotation.Keep
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.LargeSectionView
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SmallSectionModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextViewData
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.garvira.android.R
import app.core.RichTextHelper
import com.google.gson.Gson
import app.markup.StringFormatter

class ThirdPartySoftwareFragment : EpoxyFragment(R.layout.fragmentThirdPartySoftware) {

    /**
     * Set only between onViewCreated and onDestroyView, so createEpoxyController returns null
     * outside that window.
     */
    private var controller: EpoxyController? = null

    override fun createEpoxyController(): EpoxyController? = controller

    override fun getRecyclerView(): RecyclerView? = view?.findViewById(R.id.recyclerView)

    private suspend fun loadContent() {
        val context = this.context ?: return
        // Returns early when the fragment is detached or its view has been destroyed, so nothing
        // is read.
        val controller = createEpoxyController() ?: return

        // Read and parse the dependency listing
        val catalog = withContext(Dispatchers.IO) {
            // The use block closes the reader even if parsing throws. Gson maps JSON fields onto
            // Catalog by name.
            InputStreamReader(context.assets.open("dependency-licenses.json")).use {
                Gson().fromJson(it, Catalog::class.java)
            }
        }

        // Update the controller
        controller.catalog = catalog
    }

    override fun onDestroyView() {
        // Dropping the reference releases the view-bound context. Any later loadContent call then
        // stops at the null check.
        this.controller = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar)
            .setToolbarBackNavigation(this)

        this.controller = EpoxyController(view.context)

        // The block waits until the view lifecycle reaches STARTED and is cancelled together with
        // the view lifecycle scope.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            loadContent()
        }
    }

    class EpoxyController(private val context: Context) : BaseEpoxyController() {
        /**
         * Keys are license identifiers as they appear in the JSON. An identifier missing here is
         * shown raw as the section title.
         */
        private val licenseNameResIds: Map<String, Int> = mapOf(
            "Apache-2.0" to R.string.apacheLicenseName,
            "BSD-3-Clause" to R.string.bsdLicenseName,
            "MIT" to R.string.mitLicenseName
        )
        private val licenseUrls: Map<String, String> = mapOf(
            "Apache-2.0" to "https://opensource.org/licenses/Apache-2.0",
            "BSD-3-Clause" to "https://opensource.org/licenses/BSD-3-Clause",
            "MIT" to "https://opensource.org/licenses/MIT"
        )
        /**
         * Dependencies under this identifier carry their own licenseUrl instead of a shared one,
         * and they are rendered in a separate final section.
         */
        private val customLicense = "Custom"

        var catalog: Catalog? = null
            set(value) {
                field = value
                // Every assignment, even of the same catalog, schedules a new buildModels pass.
                requestModelBuild()
            }

        override fun buildModels() {
            val catalog = catalog

            if (catalog == null) {
                // Show a loading cell until the catalog is provided.
                SpacerModel(heightResId = R.dimen.spacerAfterList).addTo(this)
                LoadingCell().addTo(this)
                return
            }

            // Group dependencies by license
            val dependenciesByLicense = catalog.dependencies.groupBy { it.license }

            // Obtain a sorted list of the licenses in use, except the custom one
            val licenses = dependenciesByLicense.keys
                .filterIsInstance<String>()
                .filter { license ->
                    license != customLicense
                }
                .sorted()

            // Licenses come from the keys of the grouping, with null removed by filterIsInstance,
            // the custom one filtered out, and the rest sorted. For example, keys MIT, null,
            // Custom, Apache-2.0 give Apache-2.0, MIT, so dependencies without a license appear in
            // no section. Titles use titleResId 0 plus the raw name when no resource is mapped.
            licenses.forEach { license ->
                // Show section header
                LargeSectionView.LargeSectionItem(
                    data = LargeSectionView.LargeSectionData(
                        titleResId = licenseNameResIds[license] ?: 0,
                        title = if (licenseNameResIds[license] == null) license else null
                    )
                ).addTo(this)

                // A link row is added only for licenses with a known URL. The link id "license" is
                // the value LicenseLinkSpan's handler reacts to.
                licenseUrls[license]?.let { licenseUrl ->
                    // Show license link
                    SmallSectionModel(
                        key = licenseUrl,
                        data = TextViewData(
                            text = StringFormatter.format(
                                "{{link:license:$licenseUrl}}",
                                LicenseLinkSpan(
                                    context = context,
                                    licenseUrl = licenseUrl
                                )
                            )
                        )
                    ).addTo(this)
                    // This spacer separates the license link from the first dependency row.
                    SpacerModel(heightResId = R.dimen.spacerAfterLicenseText).addTo(this)
                }

                // Show each dependency with this license
                dependenciesByLicense[license]?.sortedWith(DependencyNameComparator())?.forEach { dep ->
                    // Show name of dependent package
                    SmallSectionModel(
                        key = dep.key,
                        data = TextViewData(text = dep.name)
                    ).addTo(this)

                    SpacerModel(heightResId = R.dimen.spacerAfterDependency).addTo(this)
                }
            }

            // Handle dependencies with a custom license
            dependenciesByLicense[customLicense]?.let { dependencies ->
                if (dependencies.isNotEmpty()) {
                    // Show section header
                    LargeSectionView.LargeSectionItem(
                        data = LargeSectionView.LargeSectionData(
                            titleResId = R.string.customLicenseName
                        )
                    ).addTo(this)

                    // Custom-license dependencies keep the order in which they appear in the JSON,
                    // because groupBy preserves insertion order and this section is never sorted.
                    dependencies.forEach { dependency ->
                        // Show name of dependent package followed by a link to its license
                        SmallSectionModel(
                            key = dependency.key,
                            data = TextViewData(
                                text = StringFormatter.format(
                                    "${dependency.name}\n{{link:license:${dependency.licenseUrl}}}",
                                    LicenseLinkSpan(
                                        context = context,
                                        licenseUrl = dependency.licenseUrl
                                    )
                                )
                            )
                        ).addTo(this)

                        SpacerModel(heightResId = R.dimen.spacerAfterDependency).addTo(this)
                    }
                }
            }

            // This trailing spacer follows all sections, including the custom one.
            SpacerModel(heightResId = R.dimen.spacerAfterList).addTo(this)
        }

        private class DependencyNameComparator : Comparator<Dependency> {
            override fun compare(o1: Dependency, o2: Dependency): Int {
                // compareValues orders a null name before any non-null name.
                return compareValues(o1.name, o2.name)
            }
        }
    }

    /**
     * licenseUrl may be null for custom-license entries, whose URL comes straight from the JSON.
     */
    private class LicenseLinkSpan(
        context: Context,
        private val licenseUrl: String?
    ) : RichTextHelper(context) {

        override fun getLinkHandler(): ((String) -> Unit)? {
            return { value ->
                when (value) {
                    "license" -> when (licenseUrl) {
                        // When there is no URL, tapping the link does nothing.
                        null -> Unit
                        else -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(licenseUrl)))
                    }

                    else -> super.getLinkHandler()?.invoke(value)
                }
            }
        }

        override fun getLinkSpans(linkId: String): List<Any> {
            return listOf(
                object : CharacterStyle() {
                    override fun updateDrawState(textPaint: TextPaint?) {
                        // This span only changes the text color to textColor and adds no underline
                        // or other styling.
                        textPaint?.color = textColor
                    }
                }
            )
        }
    }

    @Keep
    data class Catalog(
        val dependencies: List<Dependency> = emptyList()
    )

    /**
     * key becomes the row's model key, and name and license are nullable because the JSON may omit
     * them.
     */
    @Keep
    data class Dependency(
        val key: String,
        val name: String? = null,
        val license: String? = null,
        val licenseUrl: String? = null
    )
}
