package com.pelnenix.view

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The ConstraintLayout that holds a detail screen's embedded video; EmbeddedVideoHelper shows it
 * and VideoWebChromeClient hides it while the video plays full screen.
 */
open class StyledConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr)
