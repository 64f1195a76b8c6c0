package com.garvira.android.extensions

import com.airbnb.epoxy.EpoxyController as m_2
import com.airbnb.epoxy.EpoxyModel as q_2

/** Throws if [models] contains models sharing an id, naming the classes of the repeated ones. */
fun m_2.validateUniqueIds(models: List<q_2<*>>) {
  // The list is walked again only when a repeat is found.
  val modelIds = models.map { model: q_2<*> -> model.id() }
  val uniqueIds = modelIds.distinct()

  if (uniqueIds.size != modelIds.size) {
    val duplicateModels = models.toMutableList()
    // Keeps the first model for each repeated value, so only later repeats are reported. Example:
    // values [1, 2, 1] leave only the third model, naming its class.
    val firstModels = uniqueIds.map { id: Long -> models.first { model: q_2<*> -> model.id() == id } }
    firstModels.forEach { model: q_2<*> -> duplicateModels.remove(model) }
    val duplicateClasses = duplicateModels.map { model: q_2<*> -> model.javaClass }

    throw IllegalArgumentException(
      "Found Epoxy models with duplicate ids in ${this.javaClass}: $duplicateClasses!"
    )
  }
}
