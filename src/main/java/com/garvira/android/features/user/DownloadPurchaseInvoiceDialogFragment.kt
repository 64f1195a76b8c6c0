/*
 * Downloads a purchase's invoice PDF into the app cache, shows its progress, then offers it to a
 * PDF viewer through a chooser. onViewCreated wires the buttons, shows an indeterminate progress
 * state and starts downloadInvoice. downloadInvoice makes the request, turns a 404 into NoInvoice
 * and any other failure into DownloadError, and streams the body through downloadInvoiceFile.
 * downloadInvoiceFile reports progress back on the main thread. updateUi is the one place that
 * switches the three view groups and cancelability, and the download button retries the whole
 * path.
 */
package com.garvira.android.features.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.core.AppConfig
import com.garvira.android.R
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.ui.base.BaseDialogFragment
import kotlinx.android.synthetic.main.f_download_purchase_invoice.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import analytics.AnalyticsTracker
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.awaitResponse
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

class DownloadPurchaseInvoiceDialogFragment : BaseDialogFragment(R.layout.f_download_purchase_invoice) {
    /**
     * Throws IllegalStateException when the arguments lack "purchase_id", so the fragment must be
     * created with the bundle from createArguments.
     */
    private val purchaseId: String
        get() = checkNotNull(arguments?.getString("purchase_id"))

    sealed class DownloadState {
        // count is the bytes received so far; length is the total from the response, which is -1
        // or 0 when unknown.
        data class Downloading(val count: Long, val length: Long) : DownloadState()
        object NoInvoice : DownloadState()
        object DownloadError : DownloadState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.section_medium.bind(
            SectionMedium.Data(
                titleResId = R.string.download_invoice_title
            )
        )

        view.button_cancel.setOnClickListener { onCancelClicked() }
        view.button_close.setOnClickListener { onCloseClicked() }
        view.button_dismiss.setOnClickListener { onDismissClicked() }
        view.button_download.setOnClickListener { onDownloadClicked() }

        // Shows the progress state right away, because launchWhenStarted may not run the download
        // until the fragment is started.
        updateUi(DownloadState.Downloading(0L, -1L))

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            downloadInvoice()
        }
    }

    private fun updateUi(state: DownloadState) {
        // Does nothing once the fragment has no view, so late progress or result updates are
        // dropped.
        val root = view ?: return

        val downloading = state is DownloadState.Downloading
        // The dialog cannot be dismissed by back or an outside touch while a download runs; the
        // other states allow it.
        isCancelable = !downloading
        root.downloadGroup.visibility = if (downloading) View.VISIBLE else View.GONE
        root.noInvoiceGroup.visibility = if (state is DownloadState.NoInvoice) View.VISIBLE else View.GONE
        root.errorGroup.visibility = if (state is DownloadState.DownloadError) View.VISIBLE else View.GONE

        (state as? DownloadState.Downloading)?.let { (count, length) ->
            if (length > 0L) {
                // Percentage of bytes received, e.g. 512 of 2048 gives 25.
                root.progress_bar.progress = (count * 100.0 / length).roundToInt()
                root.progress_bar.isIndeterminate = false
            } else {
                // An unknown length (contentLength of -1) leaves the bar indeterminate.
                root.progress_bar.isIndeterminate = true
            }
        }
    }

    private suspend fun downloadInvoice() {
        var call: Call<ResponseBody>? = null

        try {
            updateUi(DownloadState.Downloading(0L, -1L))

            call = dragonstoneClient.getPurchaseInvoice(purchaseId)
            val response = call.awaitResponse()

            // A 404 means there is no invoice yet, so it gets its own state and is not logged as
            // an error.
            if (response.code() == 404) {
                updateUi(DownloadState.NoInvoice)
                return
            }

            if (!response.isSuccessful) {
                throw HttpException(response)
            }

            // A missing body throws inside the try, so it ends in DownloadError like any other
            // failure.
            val body = checkNotNull(response.body())
            val pdfFile = downloadInvoiceFile(body) { count, length ->
                updateUi(DownloadState.Downloading(count, length))
            }

            openInvoiceFile(pdfFile)
            dismissAllowingStateLoss()
        } catch (e: Exception) {
            // call is still null if creating the request failed; otherwise the request is
            // cancelled so it does not linger after a failure.
            call?.cancel()

            // Transient network errors still show the error state but are not reported.
            if (!e.isTransientNetworkError) {
                eventReporter.logError(
                    "invoice pdf download error", e, metadata = mapOf(
                        "purchase_id" to purchaseId
                    )
                )
            }

            updateUi(DownloadState.DownloadError)
        }
    }

    private suspend fun downloadInvoiceFile(
        body: ResponseBody,
        onProgress: (count: Long, length: Long) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // Declared outside the try so the catch block can delete a partly written file.
        var pdfFile: File? = null
        try {
            // Write to cache directory
            val pdfCacheDir = File(AppConfig.cacheDirectory, "invoices")
            if (!pdfCacheDir.exists()) {
                pdfCacheDir.mkdirs()
            }

            // Create temporary pdf file
            pdfFile = File.createTempFile("invoice", ".pdf", pdfCacheDir)
            val totalLength = body.contentLength()

            // Start downloading
            BufferedOutputStream(FileOutputStream(pdfFile)).use { output ->
                body.byteStream().use { input ->
                    val data = ByteArray(8192)
                    var sum: Long = 0

                    // Reads in chunks of up to 8192 bytes until read returns -1 at end of stream.
                    while (true) {
                        val count = input.read(data)
                        if (count == -1) {
                            break
                        }

                        sum += count.toLong()

                        // Progress is posted on the main thread because updateUi touches views;
                        // this happens once per chunk.
                        withContext(Dispatchers.Main) {
                            onProgress(sum, totalLength)
                        }

                        output.write(data, 0, count)
                    }
                }

                output.flush()
            }

            checkNotNull(pdfFile)
        } catch (e: Exception) {
            // Remove the partially written file
            try {
                // A failed delete is ignored so that the original download exception is the one
                // rethrown.
                pdfFile?.delete()
            } catch (ignored: IOException) {
            }
            throw e
        }
    }

    private fun openInvoiceFile(pdfFile: File) {
        val context = context ?: return
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            // The authority must match a FileProvider that the app declares, or getUriForFile
            // throws.
            val pdfUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdfFile)

            setDataAndType(pdfUri, "application/pdf")
            // The read grant lets the chosen viewer open the content URI, and NO_HISTORY keeps the
            // viewer out of the back stack.
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                        or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        // Start the PDF viewer
        context.startActivity(
            Intent.createChooser(
                viewIntent,
                context.getString(R.string.download_invoice_open_with)
            )
        )
    }

    /**
     * All three dismiss handlers use dismissAllowingStateLoss, so clicking them does not throw if
     * the state is already saved.
     */
    private fun onCancelClicked() {
        dismissAllowingStateLoss()
    }

    private fun onCloseClicked() {
        dismissAllowingStateLoss()
    }

    private fun onDismissClicked() {
        dismissAllowingStateLoss()
    }

    /**
     * Retry from the error or no-invoice state; downloadInvoice resets the UI to the progress
     * state first.
     */
    private fun onDownloadClicked() {
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            downloadInvoice()
        }
    }

    companion object {
        /**
         * Builds the arguments bundle that purchaseId reads.
         */
        fun createArguments(
            purchaseId: String
        ) = bundleOf(
            "purchase_id" to purchaseId
        )
    }
}
