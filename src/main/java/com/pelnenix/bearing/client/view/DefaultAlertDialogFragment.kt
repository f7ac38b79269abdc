/*
 * Builds an AlertDialog from a Bundle that its Builder fills with string resource ids for the
 * title, the message and the two buttons, plus a parcelled RequestHandler and Request. Everything
 * is kept in the fragment arguments, so the dialog is rebuilt the same way after the fragment is
 * recreated. Each part is optional: a missing text leaves out that part, and a missing handler or
 * request makes the positive button only close the dialog.
 */
package com.pelnenix.bearing.client.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.client.util.request.Request
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler

/**
 * An alert whose texts, positive handler and main request travel in its arguments; the positive
 * button runs the handler on the request, the negative one cancels the request.
 */
class DefaultAlertDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Without the app's class loader, the Bundle could not find the app's Request and
        // RequestHandler classes when reading them back.
        args.classLoader = DefaultAlertDialogFragment::class.java.classLoader
        val handler = args.getParcelable<RequestHandler>(ARG_POSITIVE_HANDLER)
        val request = args.getParcelable<Request>(ARG_MAIN_REQUEST)
        return AlertDialog.Builder(requireActivity()).apply {
            // getInt returns 0 for a key that was never put, and 0 is never a valid resource id,
            // so 0 means leave this part out.
            args.getInt(ARG_TITLE).takeIf { it != 0 }?.let { setTitle(it) }
            args.getInt(ARG_MESSAGE).takeIf { it != 0 }?.let { setMessage(it) }
            args.getInt(ARG_POSITIVE_TEXT).takeIf { it != 0 }?.let {
                // The handler starts a chain that runs on the request; both must have been
                // unparcelled, or the tap only dismisses.
                setPositiveButton(it) { _, _ -> request?.let { r -> handler?.executeRequest(r) } }
            }
            args.getInt(ARG_NEGATIVE_TEXT).takeIf { it != 0 }?.let {
                setNegativeButton(it) { _, _ -> request?.onRequestCancelled() }
            }
        }.create()
    }

    class Builder {
        private val args = Bundle()

        fun setTitle(@StringRes title: Int) = apply { args.putInt(ARG_TITLE, title) }
        fun setMessage(@StringRes message: Int) = apply { args.putInt(ARG_MESSAGE, message) }
        fun setPositiveButtonText(@StringRes text: Int) = apply { args.putInt(ARG_POSITIVE_TEXT, text) }
        fun setNegativeButtonText(@StringRes text: Int) = apply { args.putInt(ARG_NEGATIVE_TEXT, text) }
        /**
         * Only the handler's own state is parcelled, so the handler read back in onCreateDialog
         * has no successor.
         */
        fun setPositiveRequestHandler(handler: RequestHandler?) = apply {
            args.putParcelable(ARG_POSITIVE_HANDLER, handler)
        }
        fun setMainRequest(request: Request) = apply { args.putParcelable(ARG_MAIN_REQUEST, request) }

        fun build() = DefaultAlertDialogFragment().apply { arguments = args }
    }

    companion object {
        /**
         * The tag used when a caller gives none, for example by LoginRequiredRequestHandler.
         */
        const val TAG = "DefaultAlertDialogFragment"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE_TEXT = "positive_text"
        private const val ARG_NEGATIVE_TEXT = "negative_text"
        private const val ARG_POSITIVE_HANDLER = "positive_handler"
        private const val ARG_MAIN_REQUEST = "main_request"
    }
}
