/*
 * Checks, under Robolectric, what AccessibilityUtility's setters leave in the accessibility node
 * info of a RecyclerView and a plain View, and which package names AllowedUtil.isAllowed accepts.
 * The nodeInfo test reuses one View for every setter, so each assertion reads the state after all
 * earlier calls.
 */
package com.pelnenix.bearing.client.util

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.client.util.allowedutil.AllowedUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessibilityUtilityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Reads the label of the single action with this id; single throws when there are none or
     * several, so each setter must leave exactly one action per id.
     */
    private fun label(v: View, id: Int) = v.createAccessibilityNodeInfo().actionList.single { it.id == id }.label

    @Test
    fun nodeInfo() = with(AccessibilityUtility) {
        val list = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }
        removeListIndicator(list)
        assertEquals(0, list.createAccessibilityNodeInfo().collectionInfo.rowCount)

        val click = AccessibilityAction.ACTION_CLICK.id
        val menu = View(ctx)
        setExpandableMenuRoleStateDescr(menu, "B", true, "T", ctx)
        val info = menu.createAccessibilityNodeInfo()
        // With true passed, the click action is labelled Collapse category, while the two strings
        // become the content description (T) and the class name (B).
        assertEquals(listOf("Collapse category", "T", "B"), listOf(label(menu, click), info.contentDescription, info.className))

        val expand = AccessibilityAction.ACTION_EXPAND.id
        setExpandCollapseAction(menu, expand, false, ctx)
        assertEquals("Expand category", label(menu, expand))

        setDoubleTapContent(menu, "Open")
        assertEquals("Open", label(menu, click))

        setContentDescription(menu, "Hi")
        assertEquals("Hi", menu.createAccessibilityNodeInfo().contentDescription)
    }

    @Test
    fun allowedUtil() {
        // A name counts only as the prefix itself or a dotted child of it, so com.pelnenixx fails;
        // null and empty fail, and the third name is accepted on its own.
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("com.pelnenix", "com.pelnenix.x", "mobile.appiBFMYjZKnW", null, "", "com.pelnenixx").map { AllowedUtil.isAllowed(it) })
    }
}
