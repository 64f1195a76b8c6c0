/*
 * Shows a non-cancelable uploading dialog that closes itself once the store reports the upload is
 * over. Between onStart and onStop it holds a store connection that maps the app state to the
 * current audio annotation and passes each change to render. Render dismisses the dialog when the
 * annotation is missing or is no longer in the UPLOADING state.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.R

class UploadingDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
  private var storeConnection: StoreConnection? =
    null

  override val cancelable: Boolean = false

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun setupAlertDialog(builder: AlertDialog.Builder) {
    builder.setTitle(R.string.uploadingTitle)
    builder.setView(R.layout.dialogUploading)
  }

  override fun onStart() {
    super.onStart()
    isCancelable = false
    storeConnection =
      store.connect(this, ::mapStateToProps, ::render)
  }

  override fun onStop() {
    super.onStop()
    // Ending and clearing the connection here pairs with opening it in onStart, so each restart
    // holds exactly one connection.
    storeConnection?.terminate()
    storeConnection = null
  }

  fun mapStateToProps(state: AppState) =
    ShowUploadingDialogProps(
      audioAnnotation = state.audioContent.audioContent as? AudioContent.Annotation
    )

  fun render(props: ShowUploadingDialogProps, oldProps: ShowUploadingDialogProps?) {
    // Close as soon as no annotation is being uploaded any more
    if (props.audioAnnotation?.state != AudioContent.State.UPLOADING) {
      dismiss()
    }
  }
}
