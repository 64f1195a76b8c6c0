/*
 * Shows the screen after a successful purchase, with two exits. Open reader starts ReaderActivity
 * for the formId from the arguments. Both buttons finish the host activity, so the purchase flow
 * cannot be returned to with back.
 */
package com.garvira.android.features.bookpurchase

import android.os.Bundle
import android.view.View
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setFormId
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.ui.base.BaseFragment
import com.google.android.material.button.MaterialButton
import com.garvira.android.R

class BookPurchaseSuccessFragment : BaseFragment(R.layout.fragment_book_purchase_success) {
    companion object {
        /**
         * Builds the arguments bundle; formId is read back from it later.
         */
        fun createArguments(
            formId: String
        ): Bundle {
            return Bundle().apply {
                setFormId(formId)
            }
        }
        /**
         * The reader is started from the root view's context before the host activity is finished,
         * since finishing first could leave no activity to start it from.
         */
        private fun onOpenReaderClicked(rootView: View, fragment: BookPurchaseSuccessFragment, view: View) {
            ReaderActivity.open(rootView.context, fragment.formId)
            fragment.activity?.finish()
        }
        private fun onCloseClicked(fragment: BookPurchaseSuccessFragment, view: View) {
            fragment.activity?.finish()
        }
    }

    /**
     * Read from the arguments on each access; checkNotNull throws if the arguments or formId are
     * absent.
     */
    private val formId: String
        get() = checkNotNull(this.arguments?.getFormId())

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialButton>(R.id.button_open_reader).apply {
            setOnClickListener { onOpenReaderClicked(view, this@BookPurchaseSuccessFragment, it) }
        }

        view.findViewById<MaterialButton>(R.id.button_close).apply {
            setOnClickListener { onCloseClicked(this@BookPurchaseSuccessFragment, it) }
        }
    }
}
