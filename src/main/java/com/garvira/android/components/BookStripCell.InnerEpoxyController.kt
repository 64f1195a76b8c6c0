package com.garvira.android.components

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.Navigator
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseEpoxyController

class InnerEpoxyController(
  private val owner: LifecycleOwner,
  val onFormClick: (Form, Context, Navigator.Extras) -> Unit
) : BaseEpoxyController() {
  var formIds: List<String> = listOf()
    set(value) {
      field = value

      requestModelBuild()
    }

  /**
   * Builds a horizontal strip: an 8dp leading spacer, then an 8dp separator before each form, then
   * a 16dp trailing spacer.
   */
  override fun buildModels() {
    FixedWidthComponent(
      key = "HeaderSpacer",
      widthDp = 8f
    ).addTo(this)

    formIds.forEach { formId ->
      FixedWidthComponent(
        key = "FormSeparator$formId",
        widthDp = 8f
      ).addTo(this)

      FormCell2.FormCellComponent(
        owner = owner,
        data = FormCell2.Data(
          formId = formId,
          showSource = true
        ).apply {
          onClick = onFormClick
        }
      ).addTo(this)
    }

    FixedWidthComponent(
      key = "FooterSpacer",
      widthDp = 16f
    ).addTo(this)
  }

  /**
   * Keeps child views when detached instead of returning them to the pool.
   */
  override val recycleChildrenOnDetach = false
}
