// Stand-in for reddit's indicator-fast-scroll FastScrollerView (com.reddit.indicatorfastscroll),
// which no registry serves here: a column of the indicators of a RecyclerView's items (the first
// position of each); touching or dragging over one selects it, tells the callbacks and, with the
// default scroller, scrolls the list to its position.
package com.reddit.indicatorfastscroll

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class FastScrollerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface ItemIndicatorSelectedCallback {
        fun onItemIndicatorSelected(indicator: FastScrollItemIndicator, indicatorCenterY: Int, itemPosition: Int)
    }

    var useDefaultScroller = true
    val itemIndicatorSelectedCallbacks: MutableList<ItemIndicatorSelectedCallback> = mutableListOf()
    internal var onTouchEnded: (() -> Unit)? = null

    private var recyclerView: RecyclerView? = null
    private var observedAdapter: RecyclerView.Adapter<*>? = null
    private var getItemIndicator: (Int) -> FastScrollItemIndicator? = { null }
    private var indicators: List<Pair<FastScrollItemIndicator, Int>> = emptyList()
    private var selected: FastScrollItemIndicator? = null

    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = updateIndicators()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = updateIndicators()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateIndicators()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateIndicators()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = updateIndicators()
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * The library's version refuses a second call and takes an optional showIndicator filter; here
     * a second call rebinds and adds another layout listener.
     */
    fun setupWithRecyclerView(recyclerView: RecyclerView, getItemIndicator: (Int) -> FastScrollItemIndicator?) {
        this.recyclerView = recyclerView
        this.getItemIndicator = getItemIndicator
        // The adapter may be set or replaced after this call.
        recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> observeAdapter() }
        observeAdapter()
    }

    private fun observeAdapter() {
        val adapter = recyclerView?.adapter
        if (adapter === observedAdapter) return
        observedAdapter?.unregisterAdapterDataObserver(adapterObserver)
        observedAdapter = adapter
        adapter?.registerAdapterDataObserver(adapterObserver)
        updateIndicators()
    }

    private fun updateIndicators() {
        val count = observedAdapter?.itemCount ?: 0
        indicators = (0 until count)
            .mapNotNull { position -> getItemIndicator(position)?.let { it to position } }
            .distinctBy { it.first }
        removeAllViews()
        indicators.forEach { (indicator, _) ->
            addView(TextView(context).apply {
                text = (indicator as FastScrollItemIndicator.Text).text
                gravity = Gravity.CENTER
            })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val index = (0 until childCount).firstOrNull { i ->
                    val child = getChildAt(i)
                    event.y >= child.top && event.y < child.bottom
                } ?: return true
                val (indicator, position) = indicators[index]
                if (indicator != selected) {
                    selected = indicator
                    val child = getChildAt(index)
                    val centerY = (child.top + child.bottom) / 2
                    itemIndicatorSelectedCallbacks.forEach { it.onItemIndicatorSelected(indicator, centerY, position) }
                    if (useDefaultScroller) recyclerView?.scrollToPosition(position)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                selected = null
                onTouchEnded?.invoke()
            }
        }
        return true
    }
}
