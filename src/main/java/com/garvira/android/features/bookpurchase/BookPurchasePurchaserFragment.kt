/*
 * Lets the user choose who pays for a book purchase: themselves or one of their schools with
 * credits. mapStateToProps turns the store state into Props, and render passes them to the inner
 * EpoxyController, which draws one radio row per payer and keeps the chosen kind and id. A change
 * of choice calls back into updateContinueButton. Continue writes the choice into the fragment
 * arguments, then moves to the recipients page. When there is nothing to choose, the fragment
 * skips itself and moves straight to the recipients page.
 */
package com.garvira.android.features.bookpurchase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.InfoCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextViewData
import com.garvira.android.extensions.openAddSchool
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.School
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.EpoxyRecyclerFragment
import com.google.android.material.button.MaterialButton
import app.core.AppConfig
import app.core.PrivacyLevel
import com.garvira.android.R
import kotlin.properties.Delegates.observable

class BookPurchasePurchaserFragment : EpoxyRecyclerFragment<BookPurchasePurchaserFragment.Props>(R.layout.fragment_book_purchase_purchaser) {
    companion object {
        /**
         * Stores the params in the bundle, which purchaseParams reads back later.
         */
        fun createArguments(params: BookPurchaseParams): Bundle {
            return Bundle().apply {
                setBookPurchaseParams(params)
            }
        }

        private fun onAddSchoolClicked(fragment: BookPurchasePurchaserFragment) {
            fragment.openAddSchool()
        }

        private fun onHelpClicked(fragment: BookPurchasePurchaserFragment) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.support_link)))
            fragment.startActivity(intent)
        }

        /**
         * The choice is saved into this fragment's arguments before navigating, so onResume can
         * restore the selection after returning with back.
         */
        private fun onContinueClicked(fragment: BookPurchasePurchaserFragment, purchaserKind: String, purchaserId: String, rootView: View) {
            fragment.saveParams(fragment.purchaseParams.copy(
                purchaserKind = purchaserKind,
                purchaserId = purchaserId
            ))
            fragment.findNavController().navigateWithAnimations(
                    R.id.page_book_purchase_recipients,
                    BookPurchaseRecipientsFragment.createArguments(fragment.purchaseParams)
            )
        }
    }

    data class Props(val userId: String?,
                     val userAvatarUrl: String?,
                     val hasUserCredits: Boolean?,
                     val schoolsWithCredits: List<School>?)

    private val controller = EpoxyController(
            onSelectedPurchaserChanged = { updateContinueButton() }
    )

    /**
     * Read from the arguments on each access, so it reflects the last saveParams call;
     * checkNotNull throws if the arguments or params are missing.
     */
    private val purchaseParams: BookPurchaseParams
        get() = checkNotNull(this.arguments?.getBookPurchaseParams())

    /**
     * A null schoolsWithCredits means the schools are not loaded yet, so neither branch matches
     * and no skip happens. Example: no user credits and schools [s1] gives purchaserKind "school"
     * and purchaserId s1. No user credits and schools [s1, s2] gives null, and the page stays.
     */
    private fun navigateForProps(props: Props) {
        // Skip to the next page when there is no choice to make: no school with credits,
        // or no user credits and a single school with credits
        val newParams =  when {
            props.schoolsWithCredits?.isEmpty() == true -> {
                purchaseParams.copy(
                        purchaserKind = "user",
                        purchaserId = props.userId
                )
            }
            props.hasUserCredits == false && props.schoolsWithCredits?.size == 1 -> {
                props.schoolsWithCredits.first().let { school ->
                    purchaseParams.copy(
                            purchaserKind = "school",
                            purchaserId = school.id
                    )
                }
            }
            else -> null
        }

        // popBackStack removes this page first, so back from the recipients page goes past a
        // screen that offered no choice; enterAnim 0 keeps the swap from looking like a new page
        // sliding in.
        newParams?.let {
            findNavController().apply {
                popBackStack()

                // Replace this page with the recipients page
                navigateWithAnimations(R.id.page_book_purchase_recipients,
                    BookPurchaseRecipientsFragment.createArguments(
                        it
                    ),
                    enterAnim = 0
                )
            }
        }
    }

    private fun saveParams(params: BookPurchaseParams) {
        this.arguments?.let { args ->
            args.setBookPurchaseParams(params)
        }
    }

    /**
     * Returns early when there is no view, since the controller callback can fire before
     * onViewCreated or after the view is gone.
     */
    private fun updateContinueButton() {
        val rootView = view ?: return
        val purchaserKind = controller.selectedPurchaserKind
        val purchaserId = controller.selectedPurchaserId

        if (purchaserKind != null && purchaserId != null) {
            rootView.findViewById<MaterialButton>(R.id.button_continue).apply {
                isEnabled = true
                // The listener captures the kind and id current at this moment, so each selection
                // change has to call this again to rebind it.
                setOnClickListener { onContinueClicked(this@BookPurchasePurchaserFragment, purchaserKind, purchaserId, it) }
            }
        } else {
            rootView.findViewById<MaterialButton>(R.id.button_continue).apply {
                isEnabled = false
                setOnClickListener(null)
            }
        }
    }

    override fun getRecyclerView() = view?.findViewById<RecyclerView>(R.id.list)

    override fun createEpoxyController() = controller

    /**
     * hasUserCredits is null until currentUser exists, and schoolsWithCredits is null until the
     * user's school ids are in state; the controller shows a loading row for either null.
     */
    override fun mapStateToProps(state: AppState) = Props(
            userId = state.auth.id,
            userAvatarUrl = state.currentUser?.image,
            hasUserCredits = state.currentUser?.let { currentUser ->
                currentUser.credits != null && currentUser.credits.amount > 0
            },
            schoolsWithCredits = state.users.schools
                    .get(state.auth.id)
                    ?.map { state.schools.schools[it] }
                    ?.filterNotNull()
                    ?.filter {
                        // Keeps only schools whose admin list includes the signed-in user; a null
                        // admin list counts as empty and drops the school.
                        it.admins?.map { it.id }.orEmpty().contains(state.auth.id)
                    }
                    ?.filter {
                        it.credits != null && it.credits.amount > 0
                    }
    )

    /**
     * The auto-skip check runs only for the first props this fragment receives; later updates only
     * refresh the list.
     */
    override fun render(props: Props, prevProps: Props?) {
        if (prevProps == null) {
            navigateForProps(props)
        }

        controller.props = props
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Restores a choice saved by Continue; the controller drops it if it no longer matches the
     * loaded props.
     */
    override fun onResume() {
        super.onResume()

        controller.setSelectedPurchaser(
                purchaseParams.purchaserKind,
                purchaseParams.purchaserId
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only teacher accounts in the education product get the picker; everyone else pays as
        // themselves.
        if (AppConfig.educationProduct == PrivacyLevel.EDUCATION && store.state.currentUser?.accountType == AccountType.TEACHER) {
            view.findViewById<RecyclerView>(R.id.list).apply {
                itemAnimator = null
            }

            view.findViewById<MaterialButton>(R.id.button_add_school).apply {
                setOnClickListener { onAddSchoolClicked(this@BookPurchasePurchaserFragment) }
            }

            view.findViewById<MaterialButton>(R.id.button_help).apply {
                setOnClickListener { onHelpClicked(this@BookPurchasePurchaserFragment) }
            }

            // Sets the initial disabled state of Continue before any selection exists.
            updateContinueButton()
            // Each non-null auth id delivered by the store subscription triggers a school fetch,
            // which fills state.users.schools for mapStateToProps.
            store.connect(viewLifecycleOwner, { it.auth.id }) { authId, _ ->
                authId?.also {
                    store.dispatch(UserRequests.FetchSchools(it))
                }
            }
        } else {
            purchaseParams.copy(
                purchaserKind = "user",
                purchaserId = store.state.auth.id
            ).also {
                // The pop-up-to setting with inclusive true removes this page from the back stack
                // as it navigates.
                findNavController().navigateWithAnimations(R.id.page_book_purchase_recipients,
                    BookPurchaseRecipientsFragment.createArguments(
                        it
                    ),
                    { setPopUpTo(R.id.bookPurchasePurchaserFragment, true) }
                )
            }
        }
    }

    /**
     * Selection state lives here, not in the fragment, so rows built in buildModels can update it
     * directly.
     */
    class EpoxyController(private val onSelectedPurchaserChanged: () -> Unit) : BaseEpoxyController() {
        /**
         * Clears only selectedPurchaserId when the selected payer disappears from the new props.
         * It does not call onSelectedPurchaserChanged.
         */
        var props: Props? by observable(null) { _, _, _ ->
            // Un-select if not present anymore
            if (selectedPurchaserId != props?.userId && props?.schoolsWithCredits?.map { it.id }.orEmpty().contains(selectedPurchaserId).not()) {
                selectedPurchaserId = null
            }

            requestModelBuild()
        }

        var selectedPurchaserId: String? = null
            private set

        var selectedPurchaserKind: String? = null
            private set

        /**
         * Example: props userId u1 and schools [s1]; setting ("school", "s2") stores null for
         * both, and Continue is disabled. With props still null, any non-null id is cleared, and a
         * null id is stored as given.
         */
        fun setSelectedPurchaser(selectedPurchaserKind: String?, selectedPurchaserId: String?) {
            if (selectedPurchaserId != props?.userId && props?.schoolsWithCredits?.map { it.id }.orEmpty().contains(selectedPurchaserId).not()) {
                // Un-select if not present anymore
                this.selectedPurchaserKind = null
                this.selectedPurchaserId = null
            } else {
                this.selectedPurchaserKind = selectedPurchaserKind
                this.selectedPurchaserId = selectedPurchaserId
            }

            requestModelBuild()
            onSelectedPurchaserChanged()
        }

        override fun buildModels() {
            val props = this.props

            SpacerModel(heightResId = R.dimen.default_spacing).addTo(this)

            // Header
            InfoCell(
                    "Header",
                    TextViewData(
                            textResId = R.string.pick_recipient,
                            textColorId = R.color.on_background_medium_emphasis_tint_dawn
                    )
            ).addTo(this)
            SpacerModel(heightResId = R.dimen.double_spacing).addTo(this)

            // User
            if (props != null && props.hasUserCredits != null && props.schoolsWithCredits != null) {
                OsCellCheckbox.CheckboxItem(
                        OsCellCheckbox.Data(
                                mode = OsCellCheckbox.Mode.RADIO,
                                showSeparator = false,
                                textResId = R.string.user_for_self,
                                iconUrl = props.userAvatarUrl,
                                isChecked = selectedPurchaserId == props.userId
                        ).apply {
                            // Marks the cell at once, then setSelectedPurchaser rebuilds the
                            // models with matching isChecked values.
                            onClickListener = { cell ->
                                cell.isChecked = true
                                setSelectedPurchaser("user", props.userId)
                            }
                        }
                ).addTo(this)

                // Schools
                props.schoolsWithCredits.forEach {school ->
                    OsCellCheckbox.CheckboxItem(
                            OsCellCheckbox.Data(
                                    OsCellCheckbox.Mode.RADIO,
                                    text = school.name,
                                    showSeparator = false,
                                    iconUrl = school.imageUrlOrDefault,
                                    isChecked = selectedPurchaserId == school.id
                            ).apply {
                                onClickListener = { cell ->
                                    cell.isChecked = true
                                    setSelectedPurchaser("school", school.id)
                                }
                            }
                    ).addTo(this)
                }

                SpacerModel(heightResId = R.dimen.base_spacing).addTo(this)
            } else {
                // Shown while the user's credit state or school list is still null.
                LoadingCell("LoadingIndicator").addTo(this)
            }
        }
    }
}
