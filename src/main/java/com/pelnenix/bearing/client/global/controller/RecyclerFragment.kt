/*
 * Base for fragments that inflate a layout chosen by the subclass and expose its RecyclerView,
 * already given a vertical LinearLayoutManager.
 */
package com.pelnenix.bearing.client.global.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnenix.bearing.R

/**
 * A fragment whose layout ([contentId]) holds a vertical list with the id `recycler_view`.
 */
abstract class RecyclerFragment : Fragment() {

    protected abstract val contentId: Int

    /**
     * Set only in onCreateView, so reading it before the view exists throws.
     */
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(contentId, container, false)
        // requireViewById throws when the layout lacks recycler_view, so every contentId layout
        // must contain it.
        recyclerView = ViewCompat.requireViewById(view, R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        return view
    }
}
