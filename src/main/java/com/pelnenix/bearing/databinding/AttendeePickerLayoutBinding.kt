/*
 * Looks up the search and selection views of the attendee picker under one root view, so callers
 * use typed fields instead of repeated lookups.
 */
package com.pelnenix.bearing.databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.pelnenix.bearing.R

/**
 * The views of `attendee_picker_layout` (written by hand: no data-binding compiler here).
 */
class AttendeePickerLayoutBinding private constructor(root: View) {
    /**
     * requireViewById throws when the id is missing under root, so a wrong layout fails at bind
     * time.
     */
    val searchIcon: ImageView = ViewCompat.requireViewById(root, R.id.search_icon)
    val searchText: EditText = ViewCompat.requireViewById(root, R.id.search_text)
    val selectedAttendees: LinearLayout = ViewCompat.requireViewById(root, R.id.selected_attendees)
    val emptyStateText: TextView = ViewCompat.requireViewById(root, R.id.empty_state_text)

    companion object {
        @JvmStatic
        fun bind(root: View) = AttendeePickerLayoutBinding(root)
    }
}
