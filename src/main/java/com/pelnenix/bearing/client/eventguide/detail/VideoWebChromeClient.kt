/*
 * Handles fullscreen playback for the embedded video. When the page asks for fullscreen, the
 * custom view is added to the window manager as a full-screen, user-landscape window, the inline
 * layout is hidden, and a toggleRotation broadcast is sent with true. Hiding reverses these steps
 * in the opposite order and sends false. The customView field records whether fullscreen is active
 * and guards both paths against repeated calls.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.view.StyledConstraintLayout

import java.lang.ref.WeakReference

class VideoWebChromeClient(private val videoLayout: WeakReference<StyledConstraintLayout>) : WebChromeClient() {

    private var customView: View? = null
    /**
     * A single Intent is reused, and its keyRotationToggle extra is overwritten before each
     * broadcast.
     */
    private val intent = Intent("com.pelnenix.detail.toggleRotation")


    @Suppress("ReturnCount")
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)

        // If fullscreen is already showing, the new request is rejected by reporting it hidden at
        // once, and the current view stays.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }

        view?.keepScreenOn = true
        customView = view

        // A null view yields a null window manager, so addView is skipped while the layout is
        // still hidden and the broadcast still goes out.
        val windowManager = view?.context?.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager?

        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE

        videoLayout.get()?.visibility = View.INVISIBLE
        windowManager?.addView(customView, layoutParams)
        intent.putExtra("keyRotationToggle", true)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
    }

    @Suppress("ReturnCount")
    override fun onHideCustomView() {
        super.onHideCustomView()

        // Without an active custom view there is nothing to remove, so no rotation broadcast is
        // sent.
        if (customView == null) {
            return
        }

        intent.putExtra("keyRotationToggle", false)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)

        val windowManager = customView?.context?.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager?
        windowManager?.removeView(customView)
        customView = null

        // The inline layout returns only after the fullscreen window has been removed.
        videoLayout.get()?.visibility = View.VISIBLE
    }
}
