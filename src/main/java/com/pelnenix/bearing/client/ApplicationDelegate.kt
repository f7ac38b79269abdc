/*
 * Keeps the application object and the activity now resumed in static fields, so code without a
 * Context can reach one and show dialogs. onCreate stores the instance and registers the lifecycle
 * callbacks, the resume and pause callbacks track the front activity, and showDialog reads it.
 */
package com.pelnenix.bearing.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

class ApplicationDelegate : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(this)
    }

    /**
     * Shows the dialog on the activity now in front; with none in front there is nowhere to show it.
     */
    fun showDialog(dialog: DialogFragment, tag: String) {
        currentActivity?.let { dialog.show(it.supportFragmentManager, tag) }
    }

    override fun onActivityResumed(activity: Activity) {
        // An activity that is not a FragmentActivity stores null, so no dialog is shown over it.
        currentActivity = activity as? FragmentActivity
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears only when the paused activity is the stored one, so a late pause from another
        // activity leaves the current one in place.
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        /**
         * Set in onCreate; getContext before that throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: ApplicationDelegate
        private var currentActivity: FragmentActivity? = null

        @JvmStatic
        fun getContext(): Context = instance
    }
}
