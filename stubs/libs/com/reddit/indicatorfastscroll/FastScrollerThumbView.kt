// Stand-in for reddit's indicator-fast-scroll FastScrollerThumbView (com.reddit.indicatorfastscroll),
// which no registry serves here: while a FastScrollerView is touched, shows the selected indicator
// beside it, at the indicator's height.
package com.reddit.indicatorfastscroll

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class FastScrollerThumbView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val thumb = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        addView(thumb, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        thumb.visibility = INVISIBLE
    }

    fun setupWithFastScroller(fastScrollerView: FastScrollerView) {
        fastScrollerView.itemIndicatorSelectedCallbacks += object : FastScrollerView.ItemIndicatorSelectedCallback {
            override fun onItemIndicatorSelected(indicator: FastScrollItemIndicator, indicatorCenterY: Int, itemPosition: Int) {
                thumb.text = (indicator as FastScrollItemIndicator.Text).text
                thumb.translationY = indicatorCenterY - thumb.height / 2f
                thumb.visibility = VISIBLE
            }
        }
        fastScrollerView.onTouchEnded = { thumb.visibility = INVISIBLE }
    }
}
