/*
 * Detects repeated model ids in a controller's list of models.
 */
package com.garvira.android.extensions

import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel

/** Throws if [models] contains models sharing an id, naming the classes of the repeated ones. */
fun EpoxyController.validateUniqueIds(models: List<EpoxyModel<*>>) {
  val modelIds = models.map { model: EpoxyModel<*> -> model.id() }
  val uniqueIds = modelIds.distinct()

  if (uniqueIds.size != modelIds.size) {
    val duplicateModels = models.toMutableList()
    // Removing the first model found for each id leaves only the repeats. For example, ids 1, 2,
    // 1, 3, 2 leave the third and fifth models, and their classes go into the message.
    val firstModels = uniqueIds.map { id: Long -> models.first { model: EpoxyModel<*> -> model.id() == id } }
    firstModels.forEach { model: EpoxyModel<*> -> duplicateModels.remove(model) }
    val duplicateClasses = duplicateModels.map { model: EpoxyModel<*> -> model.javaClass }

    throw IllegalArgumentException(
      "Found Epoxy models with duplicate ids in ${this.javaClass}: $duplicateClasses!"
    )
  }
}
