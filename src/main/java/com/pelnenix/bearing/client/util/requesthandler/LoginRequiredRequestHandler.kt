/*
 * Makes a RequestHandler link that gates a chain on sign-in, as read from User. Because it is
 * @Parcelize, only loginRequiredDialogType is kept when it is parcelled, for example into a
 * dialog's arguments.
 */
package com.pelnenix.bearing.client.util.requesthandler

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.request.Request
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment
import kotlinx.parcelize.Parcelize

/**
 * Passes the request on when the user is signed in; otherwise shows the login-required dialog,
 * tagged with [loginRequiredDialogType], and the chain ends.
 */
@Parcelize
class LoginRequiredRequestHandler(var loginRequiredDialogType: String? = null) : RequestHandler() {

    override fun executeRequest(request: Request) {
        // Signed in means User has a stored oid; any non-null value passes.
        if (User.getInstance().isSignedIn()) {
            runNextRequestHandler(request)
            return
        }
        // The dialog gets no positive handler or main request, so its OK button only closes it,
        // and the chain stops here.
        val dialog = DefaultAlertDialogFragment.Builder().apply {
            setTitle(R.string.visibility_login_required_title)
            setMessage(R.string.visibility_login_required_message)
            setPositiveButtonText(android.R.string.ok)
        }.build()
        (ApplicationDelegate.getContext() as ApplicationDelegate).showDialog(
            dialog,
            loginRequiredDialogType ?: DefaultAlertDialogFragment.TAG
        )
    }
}
