/*
 * Opens the attendee picker. buildAttendeePickerIntent packs the type's name and the oids of
 * excluded and preselected attendees into the intent. onCreate reads the type back, picks the
 * fragment and passes it every extra as its arguments, where AttendeePickerFragment reads the same
 * keys.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.model.Attendee

/**
 * Hosts the picker fragment of the intent's type; its arguments are the intent's extras.
 */
class AttendeePickerActivity : FragmentActivity() {

    /**
     * Keys shared with AttendeePickerFragment, which reads them from its arguments.
     */
    companion object {
        const val EXTRA_TYPE = "attendee_picker_type"
        const val EXTRA_EXCLUDED_OIDS = "attendee_picker_excluded_oids"
        const val EXTRA_PRESELECTED_OIDS = "attendee_picker_preselected_oids"

        /**
         * Excluded attendees are not listed; preselected ones start selected and cannot be removed.
         */
        @JvmStatic
        fun buildAttendeePickerIntent(context: Context, type: AttendeePickerViewModel.Type,
                                      excludedAttendees: Array<Attendee>, preselectedAttendees: List<Attendee>): Intent =
                Intent(context, AttendeePickerActivity::class.java)
                        .putExtra(EXTRA_TYPE, type.name)
                        .putExtra(EXTRA_EXCLUDED_OIDS, excludedAttendees.map { it.oid }.toTypedArray())
                        .putExtra(EXTRA_PRESELECTED_OIDS, preselectedAttendees.map { it.oid }.toTypedArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding another would
        // stack a duplicate.
        if (savedInstanceState == null) {
            // A missing type fails on the non-null assertion, and an unknown name makes valueOf
            // throw IllegalArgumentException.
            val fragment = when (AttendeePickerViewModel.Type.valueOf(intent.getStringExtra(EXTRA_TYPE)!!)) {
                AttendeePickerViewModel.Type.MESSAGE -> MessageRecepientPickerFragment()
            }
            fragment.arguments = intent.extras
            // The activity has no layout of its own; the fragment fills the window's content view.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }
}
