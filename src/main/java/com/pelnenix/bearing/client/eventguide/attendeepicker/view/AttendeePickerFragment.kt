/*
 * Shows a searchable attendee list and, above it, a text entry for each selected attendee. The
 * selection lives in AttendeePickerViewModel, which outlives the view. On first creation
 * onViewCreated fills the model from the arguments; afterwards it rebuilds the entries from the
 * kept selection. Each text change cancels the running search and starts a new one that replaces
 * the adapter. Adding or removing changes both the model's list and the entry container, then
 * refreshes the adapter so rows redraw their selected state.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeListItemViewHolder
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lists the event's attendees matching the search text; a tap selects one, shown above the list
 * (removable ones go away on a tap). Subclasses add the action for the selection.
 */
open class AttendeePickerFragment : RecyclerFragment() {

    /**
     * Names for showEmptyStatePage; any name but EMPTY_STATE_NO_RESULTS shows the default text.
     */
    companion object {
        const val EMPTY_STATE_DEFAULT = "emptyStateDefault"
        const val EMPTY_STATE_NO_RESULTS = "emptyStateNoResults"
    }

    /**
     * The view that onCreateView gets from super is bound as AttendeePickerLayoutBinding, so this
     * layout must hold its views.
     */
    override val contentId: Int
        get() = R.layout.attendee_picker_layout

    /**
     * Scoped to this fragment, so the same model, with its type and selection, comes back after
     * recreation.
     */
    val viewModel: AttendeePickerViewModel by lazy {
        ViewModelProvider(this)[AttendeePickerViewModel::class.java]
    }
    /**
     * Null while there is no view; every use goes through a safe call.
     */
    protected var binding: AttendeePickerLayoutBinding? = null
    protected var defaultEmptyStateText: String? = null
    /**
     * Keeps the running search so the next one can cancel it; otherwise a slower, older query
     * could finish last and show stale results.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            super.onCreateView(inflater, container, savedInstanceState)?.also {
                binding = AttendeePickerLayoutBinding.bind(it)
            }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs first, so defaultEmptyStateText is set before any empty-state page is shown.
        setupResources()
        binding?.searchText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = search(s.toString())
        })
        // A null type means a fresh model. Missing arguments leave the type null, so this branch
        // runs again on every view.
        if (viewModel.type == null) {
            val args = arguments ?: Bundle()
            viewModel.type = args.getString(AttendeePickerActivity.EXTRA_TYPE)?.let { AttendeePickerViewModel.Type.valueOf(it) }
            viewModel.excludedOids = args.getStringArray(AttendeePickerActivity.EXTRA_EXCLUDED_OIDS)?.toList() ?: emptyList()
            val preselectedOids = args.getStringArray(AttendeePickerActivity.EXTRA_PRESELECTED_OIDS)?.toList() ?: emptyList()
            // Preselected entries are added as not removable.
            viewLifecycleOwner.lifecycleScope.launch {
                // Preselected attendees stay in the selection.
                viewModel.findAttendeesByOid(preselectedOids).forEach { addAttendeeToView(it, false) }
            }
        } else {
            // Entries died with the old view. These attendees are already selected, so
            // addAttendeeToView only redraws them.
            viewModel.selectedAttendees.toList().forEach { addAttendeeToView(it, true) }
        }
        // Empty text gives the pattern "%%", which matches every name.
        search(binding?.searchText?.text?.toString() ?: "")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Sets the title, the empty-state texts and the search views.
     */
    open fun setupResources() {
        defaultEmptyStateText = getString(R.string.attendee_picker_empty)
        showEmptyStatePage(EMPTY_STATE_DEFAULT)
    }

    /**
     * Shows the empty-state page of that name (default or no results) in place of the list.
     */
    fun showEmptyStatePage(name: String) {
        binding?.emptyStateText?.apply {
            // With "zz" and no match, search asks for EMPTY_STATE_NO_RESULTS and the no-results
            // text shows.
            text = if (name == EMPTY_STATE_NO_RESULTS) getString(R.string.attendee_picker_no_results) else defaultEmptyStateText
            visibility = View.VISIBLE
        }
        recyclerView.visibility = View.GONE
    }

    private fun search(text: String) {
        searchJob?.cancel()
        // Tied to the view's lifecycle, so a search still running when the view is destroyed is
        // cancelled.
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            val attendees = viewModel.findAttendees(text)
            // A new adapter each time; the old list is dropped, not diffed.
            recyclerView.adapter = AttendeeAdapter(attendees)
            if (attendees.isEmpty()) {
                // No rows with empty text means the event has no listable attendees, so the
                // default text is shown instead of no-results.
                showEmptyStatePage(if (text.isEmpty()) EMPTY_STATE_DEFAULT else EMPTY_STATE_NO_RESULTS)
            } else {
                binding?.emptyStateText?.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Selects the attendee and shows it above the list; a removable entry is unselected on a tap.
     */
    open fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean) {
        // Guards against duplicates when an attendee is already selected, as with restored
        // entries.
        if (!viewModel.isSelected(attendee)) {
            viewModel.selectedAttendees.add(attendee)
        }
        val name = AttendeeListItem.Builder().fromAttendee(attendee).build().displayName
        val entry = TextView(requireContext()).apply {
            // removeAttendeeFromView reads the attendee back from this tag.
            tag = attendee
            text = if (isRemovable) getString(R.string.attendee_picker_removable_entry, name) else name
            if (isRemovable) {
                setOnClickListener { removeAttendeeFromView(it) }
            }
        }
        binding?.selectedAttendees?.addView(entry)
        // Rows bind their selected state from the model, so they must rebind after it changes.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Removes a selected attendee's entry (the view [addAttendeeToView] added) and unselects it.
     */
    open fun removeAttendeeFromView(view: View) {
        val attendee = view.tag as Attendee
        // Matches by oid, so any instance with the same oid leaves the selection.
        viewModel.selectedAttendees.removeAll { it.oid == attendee.oid }
        binding?.selectedAttendees?.removeView(view)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private inner class AttendeeAdapter(private val attendees: List<Attendee>) :
            RecyclerView.Adapter<AttendeeListItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AttendeeListItemViewHolder.create(parent)

        override fun onBindViewHolder(holder: AttendeeListItemViewHolder, position: Int) {
            val attendee = attendees[position]
            // The selected state is read at bind time, which is why add and remove refresh the
            // adapter.
            holder.bind(AttendeeListItem.Builder().fromAttendee(attendee).build(), viewModel.isSelected(attendee))
            holder.itemView.setOnClickListener {
                // A tap on a row already selected does nothing; rows picked from the list get
                // removable entries.
                if (!viewModel.isSelected(attendee)) {
                    addAttendeeToView(attendee, true)
                }
            }
        }

        override fun getItemCount() = attendees.size
    }
}
