/*
 * Shows the books on one shelf in a RecyclerView that can switch between grid and list layouts.
 * The shelf is named by the fragment arguments, either as a user id plus a slug or as a custom
 * shelf id. onStart dispatches fetch requests. onViewCreated wires up the toolbar, layout manager,
 * decoration and FAB, then connects to the store so that each AppState becomes Props in
 * buildShelfProps and is handled by onPropsChanged. When the shelf identity changes,
 * onPropsChanged builds a new ShelfFormsEpoxyController, and updateLayout copies that controller's
 * span lookup, spacing and adapter onto the list. Menu actions open dialogs that dispatch rename,
 * privacy, delete, sort and remove requests.
 */
package com.garvira.android.features.shelves

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.findNavController
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.extensions.displayMetrics
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.getShelfId
import com.garvira.android.extensions.getSlug
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.putSearchBookType
import com.garvira.android.extensions.putShelfId
import com.garvira.android.extensions.putSlug
import com.garvira.android.extensions.setShelfId
import com.garvira.android.extensions.setSlug
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.setUserId
import com.garvira.android.features.importBook.ImportBookActivity
import com.garvira.android.features.shelves.ShelfFormsEpoxyController.DisplayMode
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Form
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Shelf
import com.garvira.android.ui.PrivacyDialogFragment
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.UnpredictiveGridLayoutManager
import com.garvira.android.ui.base.BaseFragment
import app.binding.ListToolbarBinding
import app.core.RichTextHelper
import com.garvira.android.R
import app.markup.StringFormatter
import kotlin.math.roundToInt

class ShelfFragment : BaseFragment() {

  /**
   * Stays null until the first Props that carry a shelf identity. Every use is null-safe, so an
   * updateLayout call before then just sets the span count and attaches a null adapter.
   */
  private var controller: ShelfFormsEpoxyController? = null

  /**
   * Latest Props received from the store. The FAB, the menu handlers and the dialogs read it, so
   * before the first emission they see null and mostly do nothing.
   */
  private var props: Props? = null
  private var binding: ListToolbarBinding? = null

  fun getShelfId() : String? = arguments?.getShelfId()
  fun getUserId() : String? = arguments?.getUserId()
  fun getSlug() : Shelf.Slug? = arguments?.getSlug()

  /**
   * Given to the filter selector so it can force a rebuild after the sort changes. It reads
   * controller when it is called, so it always reaches whichever controller exists at that moment.
   */
  private val requestRebuild: () -> Unit = {
    controller?.requestForcedModelBuild()
  }

  /**
   * Snapshot of what the view needs. userId, slug and shelfId come from the arguments, and the
   * remaining fields are derived from AppState.
   */
  private data class Props(
    val userId: String?,
    val slug: Shelf.Slug?,
    val shelfId: String?,
    val canModify : Boolean,
    val canRemoveForm: Boolean,
    val shelfPrivacyValue: PrivacyValue?,
    val title: CharSequence?,
    val shelfOwnerName: String?,
    val isCurrentUser : Boolean,
    val accountType : AccountType?)



  /**
   * The span count depends on the screen width in dp, so a rotation reapplies the span count,
   * spacing and adapter.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    updateLayout()
  }


  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?): View? {
    binding = ListToolbarBinding.inflate(inflater, container, false)
    return binding?.root
  }

  /**
   * A LayoutManager can be attached to only one RecyclerView. gridLayoutManager is lazy and
   * outlives the view, so it must be detached here before a recreated view can take it again.
   */
  override fun onDestroyView() {
    binding?.list?.adapter = null
    binding?.list?.layoutManager = null
    binding = null
    super.onDestroyView()
  }

  /**
   * Created once per fragment instance, using the span count at first access. After that,
   * updateLayout changes spanCount in place.
   */
  private val gridLayoutManager : UnpredictiveGridLayoutManager by lazy {
    UnpredictiveGridLayoutManager(requireContext(), computeSpanCount())
  }

  private val itemDecoration : GridSpacingDecoration by lazy {
    GridSpacingDecoration()
  }

  /**
   * Runs on every start, so the contents are fetched again on return. If both the slug arguments
   * and a shelf id are present, both requests are sent.
   */
  override fun onStart() {
    super.onStart()

    // fetch the shelf contents
    getUserId()?.let { userIdValue ->
      getSlug()?.let { slug ->
        store dispatch ShelvesRequests.FetchSlugShelfFormsRequest.build(userIdValue, slug)
      }
    }
    getShelfId()?.let { s ->
      store dispatch ShelvesRequests.GetShelfForms(s, 50, 0)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding?.let { b ->
      val toolbar = b.toolbar
      toolbar.setToolbarBackNavigation(this)
      toolbar.setOnMenuItemClickListener { handleMenuItem(it) }
      b.list.layoutManager = gridLayoutManager
      b.list.addItemDecoration(itemDecoration)
      // This call usually runs before the store connection below, so the controller may still be
      // null at this point.
      updateLayout()

      b.fab.setOnClickListener {

        // The uploaded shelf is filled through the import flow instead of the add-book search.
        if (props?.slug == Shelf.Slug.UPLOADED) {

          ImportBookActivity.start(it.context)
        }

        else {
          val addBookRequestedIntent = Intent(context, UserAddBookActivity::class.java)
          addBookRequestedIntent.putShelfId(props?.shelfId)
          addBookRequestedIntent.putSlug(props?.slug)
          addBookRequestedIntent.putSearchBookType(UserAddBookActivity.AddBookType.SHELF_BOOK)
          startActivity(addBookRequestedIntent)
        }
      }
    }
    // props is assigned before onPropsChanged runs, so updateMenuItems, which it calls, reads the
    // new value.
    store.connect(this, { buildShelfProps(it) }) { newProps, previousProps ->
      props = newProps
      onPropsChanged(newProps, previousProps)
    }
  }

  private fun onPropsChanged(props: Props, previousProps: Props?) {
    binding?.toolbar?.title = props.title ?: ""
    binding?.toolbar?.subtitle = props.shelfOwnerName?.let { getString(R.string.shelfOwnedBy, it) } ?: ""

    if (props.canModify) {
      binding?.fab?.show()
    }
    else {
      binding?.fab?.hide()
    }

    // On the first emission previousProps is null, so a controller is always built then. After
    // that a new one is built only when the user id or the slug changes. For example, moving from
    // ("u1", READ) to ("u1", READ) keeps the existing controller.
    if (props.userId != null && props.slug != null) {
      if (props.userId != previousProps?.userId || props.slug != previousProps?.slug) {
        // recreate the controller
        controller = ShelfFormsEpoxyController(
          this,
          context,
          ShelfFormsEpoxyController.ShelfSource.Slug(props.userId, props.slug),
          props.canModify,
          computeColumnWidth(),
          computeCoverHeight(),
          props.isCurrentUser,
          props.accountType,
          if (props.canRemoveForm) ::onRemoveFormClick else null)
        // Attaches the new controller's adapter and span lookup. Without this call the list would
        // keep showing the old controller.
        updateLayout()
      }
    }

    // Same rule for custom shelves, keyed only on shelfId.
    if (props.shelfId != null) {
      if (props.shelfId != previousProps?.shelfId) {
        // recreate the controller
        controller = ShelfFormsEpoxyController(
          this,
          context,
          ShelfFormsEpoxyController.ShelfSource.ShelfId(props.shelfId),
          props.canModify,
          computeColumnWidth(),
          computeCoverHeight(),
          props.isCurrentUser,
          props.accountType,
          if (props.canRemoveForm) ::onRemoveFormClick else null)
        updateLayout()
      }
    }

    // Menu visibility and icons are refreshed on every emission, not only when the identity
    // changes.
    updateMenuItems()
  }

  /**
   * On the ALL slug, removal takes the book off every shelf, so it asks for confirmation first. On
   * any other shelf the book is removed at once.
   */
  private fun onRemoveFormClick(epoxyForm: Form) {
    if (getSlug() == Shelf.Slug.ALL) {
      showRemoveDialog(epoxyForm)
    }
    else {
      removeFormFromShelf(epoxyForm.id)
    }
  }

  /**
   * Gives the current span count to both the controller and the layout manager, installs the
   * controller's span lookup, and sets 8dp spacing only in grid mode. It then reattaches the
   * adapter and forces a model rebuild so the items lay out again under the new settings.
   */
  private fun updateLayout() {
    controller?.spanCount = computeSpanCount()
    gridLayoutManager.spanCount = computeSpanCount()
    gridLayoutManager.spanSizeLookup = controller?.spanSizeLookup
    val offsetProvider = when (controller?.mode) {
      DisplayMode.Grid -> GridSpacingDecoration.GridSpacing(requireContext().dpToPx(8.0f).toDouble(), requireContext().dpToPx(8.0f).toDouble())
      else -> null
    }
    itemDecoration.offsetProvider = offsetProvider
    binding?.list?.setAdapter(controller?.adapter)
    controller?.requestForcedModelBuild()
  }

  private fun toggleViewMode(item: MenuItem) {

    // if the drawable was running abort
    if ((item.icon as? Animatable)?.isRunning == true) {
      return
    }

    when (controller?.mode)
    {
      // The icon is set to match the mode being entered: grid becomes list and gets the list icon,
      // and the reverse. This matches the icons that updateMenuItems chooses for each mode.
      ShelfFormsEpoxyController.DisplayMode.Grid -> {
        item.icon = getListIcon()
        controller?.mode = ShelfFormsEpoxyController.DisplayMode.List
        updateLayout()
      }
      ShelfFormsEpoxyController.DisplayMode.List -> {
        item.icon = getGridIcon()
        controller?.mode = ShelfFormsEpoxyController.DisplayMode.Grid
        updateLayout()
      }
      else -> {}
    }
    (item.icon as? Animatable)?.start()
  }

  /**
   * Removes one 8dp edge from the width, divides by the span count, then removes 8dp of gutter.
   * Example: 1080px at density 3 is 360dp, which gives 3 spans. If dpToPx(8) is 24, then (1080 −
   * 24) / 3 − 24 = 328px.
   */
  private fun computeColumnWidth(): Int {
    val displayMetrics = requireContext().displayMetrics()
    return (displayMetrics.widthPixels.toDouble() - requireContext().dpToPx(8.0f).toDouble()).div(computeSpanCount()).minus(requireContext().dpToPx(8.0f).toDouble()).toInt()
  }

  /**
   * Width in dp decides the columns: 360dp gives 3 spans and 600dp gives 5. Anything below 500
   * uses 3.
   */
  private fun computeSpanCount(): Int {
    val displayMetrics = requireContext().displayMetrics()
    val widthDp = displayMetrics.widthPixels / displayMetrics.density
    return if (widthDp < 500) 3 else 5
  }

  // covers keep a 96:144 width to height ratio
  private fun computeCoverHeight(): Int {
    // Scales the column width by 144/96. Example: 328 × 144 / 96 = 492px.
    return computeColumnWidth().times(144.toDouble()).div(96.toDouble()).roundToInt()
  }

  private fun getListIcon(): Drawable? {
    // The animated version is used only above API 23. At API 23 and below the static vector is
    // used.
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.animatedListIcon)
    }
    else {
      getListIconFallback()
    }
  }

  private fun getListIconFallback(): Drawable? {
    return VectorDrawableCompat.create(resources, R.drawable.listIcon, null)
  }

  private fun getGridIcon(): Drawable? {
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.animatedGridIcon)
    }
    else {
      getGridIconFallback()
    }
  }

  private fun getGridIconFallback(): Drawable? {
    return VectorDrawableCompat.create(resources, R.drawable.gridIcon, null)
  }


  /**
   * Every id, handled or not, ends in super.onOptionsItemSelected, and its result is returned.
   */
  private fun handleMenuItem(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.displayMode -> {
        toggleViewMode(item)
      }
      R.id.rename -> {
        showRenameDialog()
      }
      R.id.privacy -> {
        showPrivacyDialog()
      }
      R.id.sort -> {
        showFilterSelector()
      }
      R.id.delete -> {
        // The delete is dispatched and the screen popped only when there is a custom shelf id.
        // Slug shelves get no action when confirmed.
        val deleteMessage = getString(R.string.deleteShelfConfirmation)
        AlertDialog.Builder(requireContext())
          .setMessage(deleteMessage)
          .setPositiveButton(getString(R.string.confirm)) { _, _ ->
            props?.shelfId?.let { i ->
              store dispatch ShelvesRequests.DeleteShelf(i)
              findNavController().popBackStack()
            }
          }
          .setNegativeButton(getString(android.R.string.cancel)) { d, _ ->
            d.dismiss()
          }.show()
      }
    }
    return super.onOptionsItemSelected(item)
  }

  private fun showRemoveDialog(epoxyForm: Form) {
    // Returns without a dialog if the fragment is detached.
    val ctx = context ?: return
    val builder = AlertDialog.Builder(ctx)
    builder.setTitle(R.string.removeFromAllShelvesTitle)
    val messageFormat = R.string.removeFromAllShelvesMessage
    val richTextHelper = RichTextHelper(ctx)
    // The arguments are the short title, falling back to the full title, and up to three author
    // names joined by ", ". The author part is empty when authors is null.
    val args = arrayOf<Any>(epoxyForm.shortTitle ?: epoxyForm.title, epoxyForm.authors?.take(3)?.map { it.name }?.joinToString(", ") ?: "")
    builder.setMessage(StringFormatter.format(ctx, messageFormat, richTextHelper, args))
    builder.setPositiveButton(R.string.confirm) { _, _ ->
      removeFormFromShelf(epoxyForm.id)
    }
    builder.setNegativeButton(R.string.cancel, null)
    builder.show()
  }

  private fun removeFormFromShelf(formId: String) {
    // Without a user id argument nothing is dispatched, and this includes custom shelves.
    val userId = getUserId() ?: return
    // A slug takes precedence. The return stops the custom-shelf branch from also running.
    getSlug()?.let { slug ->
      if (slug == Shelf.Slug.ALL) {
        store dispatch ShelvesRequests.RemoveFormFromAllShelves(userId, formId)
      }
      else {
        store dispatch ShelvesRequests.RemoveFormFromSlugShelf(userId, slug, formId)
      }
      return
    }
    getShelfId()?.let { s ->
      store dispatch ShelvesRequests.RemoveFormFromCustomShelf(s, formId)
    }

  }

  private fun showFilterSelector() {
    // The selector receives the same shelf arguments as this fragment. It also receives
    // requestRebuild so it can refresh this list.
    val filterSelector = ShelfFilterSelectorFragment(requestRebuild)
    val bundle = Bundle()
    bundle.setShelfId(getShelfId())
    bundle.setUserId(getUserId())
    bundle.setSlug(getSlug())
    filterSelector.arguments = bundle
    filterSelector.show(parentFragmentManager, null)
  }

  private fun showRenameDialog() {
    val ctx = context ?: return
    val activity = ctx.findAppCompatActivity() ?: return
    val fm : FragmentManager = activity.supportFragmentManager
    val builder = TextInputDialog.TextInputDialogBuilder()
    builder.titleTextResId = R.string.renameShelf
    // Prefills the field with the stored title of a custom shelf. For slug shelves it stays null.
    builder.inputText = props?.shelfId?.let { store.state.shelves.objects[it]?.title }
    builder.buttonTextResId = android.R.string.ok
    val dialogFragment = builder.build()
    dialogFragment.onSubmit = { inputText ->
      if (inputText.length > 2) {
        props?.shelfId?.let { s ->
          store dispatch ShelvesRequests.UpdateShelfName(s, inputText)
        }
      }
      else {
        store dispatch FeedbackAction.ShowToast(dialogFragment.getString(R.string.shelfNameTooShort))
      }
    }
    dialogFragment.show(fm, null)
  }

  private fun showPrivacyDialog() {
    val ctx = context ?: return
    val activity = ctx.findAppCompatActivity() ?: return
    val fm : FragmentManager = activity.supportFragmentManager
    // The listener captures this snapshot, so it dispatches with the shelfId and slug from when
    // the dialog opened.
    val cachedProps = props ?: return
    val builder = PrivacyDialogFragment.PrivacyDialogBuilder()
    builder.title = getString(R.string.shelfPrivacy)
    builder.selectedPrivacyValue = cachedProps.shelfPrivacyValue
    val dialogFragment = builder.build()
    dialogFragment.listener = object : PrivacyDialogFragment.OnPrivacySelectedListener {
      override fun onPrivacySelected(privacyValue: PrivacyValue) {
        store dispatch ShelvesRequests.UpdateShelfPrivacy(cachedProps.shelfId, cachedProps.slug, privacyValue)
      }
    }
    dialogFragment.show(fm, null)
  }

  /**
   * The privacy value comes from the shelf object for custom shelves and from
   * privacyForDefaultShelves for slug shelves. The title prefers the slug's title over the shelf's
   * title.
   */
  private fun buildShelfProps(state: AppState): Props {
    val customShelfId = getShelfId()
    val shelf = customShelfId?.let { state.shelves.objects[it] }
    val slug = getSlug()
    // Ownership means the user id argument equals the signed-in auth id. Both permission flags
    // depend on it.
    val ownTheShelf = getUserId() == state.auth.id
    // An owner can always modify a custom shelf. A slug shelf is modifiable only if its slug
    // allows it, and canRemoveForm follows the same pattern.
    val canModify = ownTheShelf && (customShelfId != null || slug?.canModify == true)
    val canRemoveForm = ownTheShelf && (customShelfId != null || slug?.canRemoveForm == true)
    return Props(
      userId = getUserId(),
      slug = getSlug(),
      accountType = state.currentUser?.accountType,
      shelfId = customShelfId,
      canModify = canModify,
      canRemoveForm = canRemoveForm,
      shelfPrivacyValue = if (shelf != null) shelf.privacy else slug?.let { state.shelves.privacyForDefaultShelves[slug] },
      title = slug?.title ?: shelf?.let { it.title },
      shelfOwnerName = shelf?.user?.name?.toString(),
      isCurrentUser = ownTheShelf
    )
  }

  /**
   * Uses the static icons, so a rebuild never starts an animation. If props is null it returns
   * after setting the icon and before setting visibility.
   */
  private fun updateMenuItems() {
    val b = binding ?: return
    val menu = b.toolbar.menu
    menu?.findItem(R.id.displayMode)?.icon =
      when (controller?.mode)
      {
        ShelfFormsEpoxyController.DisplayMode.Grid -> getGridIconFallback()
        ShelfFormsEpoxyController.DisplayMode.List -> getListIconFallback()
        else -> null
      }
    val cachedProps = props ?: return
    menu?.findItem(R.id.sort)?.isVisible = cachedProps.slug?.canSort ?: false
    // Privacy is hidden on the ALL slug. Rename and delete appear only for custom shelves, where
    // slug is null.
    menu?.findItem(R.id.privacy)?.isVisible = cachedProps.canModify && (cachedProps.slug != Shelf.Slug.ALL)
    menu?.findItem(R.id.rename)?.isVisible = cachedProps.canModify && (cachedProps.slug == null)
    menu?.findItem(R.id.delete)?.isVisible = cachedProps.canModify && (cachedProps.slug == null)
    // The privacy item's icon shows the shelf's current privacy value whenever one is known.
    cachedProps.shelfPrivacyValue?.let {
      menu?.findItem(R.id.privacy)?.icon = AppCompatResources.getDrawable(requireContext(), it.icon)
    }
  }
}
