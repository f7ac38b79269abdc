package com.pelnenix.bearing.client.util

import android.content.Context
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate
import com.pelnenix.bearing.R

object AccessibilityUtility {

    /**
     * Prevents giving indicators that the RecyclerView is a list.
     */
    @JvmStatic
    fun removeListIndicator(view: RecyclerView) {
        // Replaces the RecyclerView's delegate, so this must run after any other delegate is set
        // on the view or it will be overwritten.
        view.setAccessibilityDelegateCompat(object : RecyclerViewAccessibilityDelegate(view) {
            override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfoCompat?) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // A 0×0 non-hierarchical collection makes TalkBack stop announcing the view as a
                // list with a count.
                val infoCompat: AccessibilityNodeInfoCompat.CollectionInfoCompat =
                    AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(0, 0, false)
                info?.setCollectionInfo(infoCompat)
            }
        })
    }

    /**
     * Give content descriptions and state descriptions to expandable menu items.
     *
     * @param view the accessibility element
     * @param role the role this view plays (ie, if its a button then is should show up as button)
     * @param isExpanded indicates if the menu is expanded or not
     * @param contentDesc primary description of the menu item
     * @param context android context
     */
    @JvmStatic
    fun setExpandableMenuRoleStateDescr(view: View, role: CharSequence, isExpanded: Boolean, contentDesc: CharSequence, context: Context) {
        // Each call installs a new delegate and replaces any earlier one on the view, so only one
        // of the helpers in this object takes effect per view. isExpanded is captured at call
        // time; call again after the state changes.
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfoCompat?) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Label describes the result of activating: collapse when expanded, expand when
                // collapsed.
                val doubleTap: String =
                    if (isExpanded) context.getString(R.string.description_collapse_category) else context.getString(R.string.description_expand_category)
                val action: AccessibilityNodeInfoCompat.AccessibilityActionCompat =
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, doubleTap)
                info?.addAction(action)
                info?.contentDescription = contentDesc
                // className is overridden with role so TalkBack announces it, for example as a
                // button.
                info?.className = role
            }
        })
    }

    /**
     * Sets the action to occur when the custom double tap is used
     *
     * @param view view the action is setting to
     * @param action the action to be perfomed
     * @param isExpanded determines if screen in open or not
     * @param context a context to retrieve strings associated with action
     */
    @JvmStatic
    fun setExpandCollapseAction(view: View?, action: Int, isExpanded: Boolean, context: Context) {
        // Throws if view is null. Unlike the method above, the caller chooses the action id
        // instead of ACTION_CLICK.
        ViewCompat.setAccessibilityDelegate(view!!, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(
                        if (isExpanded)
                            AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                    action,
                                    context.getString(R.string.description_collapse_category)) else
                            AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                    action,
                                    context.getString(R.string.description_expand_category))

                )
            }
        })
    }

    /**
     * Sets the action to perform when the user double taps the screen when using talkback
     *
     * @param view
     * @param contentDesc information on what will happen when user double taps the menu item
     */
    @JvmStatic
    fun setDoubleTapContent(view: View, contentDesc: CharSequence) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Relabels the standard click action so TalkBack reads contentDesc as the double
                // tap hint.
                info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, contentDesc))
            }
        })
    }

    /**
     * Determines what is the content description for talkback
     *
     * @param view
     * @param accessibilityContent the content to be displayed
     */
    @JvmStatic
    fun setContentDescription(view: View, accessibilityContent: CharSequence) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Set on each node info request, so it wins over any contentDescription set
                // directly on the view.
                info.contentDescription = accessibilityContent
            }
        })
    }
}
