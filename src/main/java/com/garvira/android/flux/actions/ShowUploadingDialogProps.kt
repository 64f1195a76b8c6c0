/*
 * Carries the annotation the uploading dialog watches, or null if there is none.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.AudioContent

data class ShowUploadingDialogProps(
  val audioAnnotation: AudioContent.Annotation?
) {
  override fun toString() = "Props(audioAnnotation=$audioAnnotation)"
}
