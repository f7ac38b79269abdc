package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the activity's ViewModelStore for a fragment, so ViewModels are scoped to the activity rather than the fragment.
 */
class RequireActivityViewModelStore(private val fragment: Fragment) : Function0<ViewModelStore> {
    /**
     * requireActivity throws if the fragment is not attached, so this must only be invoked after
     * attachment.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
