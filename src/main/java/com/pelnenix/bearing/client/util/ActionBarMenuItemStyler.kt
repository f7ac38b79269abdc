package com.pelnenix.bearing.client.util

import android.app.Activity
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

object ActionBarMenuItemStyler {

    /**
     * A text view for an action bar item: the given text colour, the background drawable `bgRes`
     * (`pressedRes` while pressed), `onClick` on a tap.
     */
    @JvmStatic
    fun getStyledTextActionView(activity: Activity?, textColor: Int, bgRes: Int, pressedRes: Int,
                                onClick: (View) -> Unit): TextView {
        // A null activity throws NullPointerException here, before any view is made.
        val context: Activity = activity!!
        // 16 dp in pixels, truncated, e.g. 32 at density 2.0 or 24 at 1.5.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return TextView(context).apply {
            setTextColor(textColor)
            background = StateListDrawable().apply {
                // The pressed state must be added first: a StateListDrawable uses the first
                // matching state, and the empty set matches every state.
                addState(intArrayOf(android.R.attr.state_pressed), ContextCompat.getDrawable(context, pressedRes))
                addState(intArrayOf(), ContextCompat.getDrawable(context, bgRes))
            }
            setPadding(padding, 0, padding, 0)
            setOnClickListener { onClick(it) }
        }
    }
}
