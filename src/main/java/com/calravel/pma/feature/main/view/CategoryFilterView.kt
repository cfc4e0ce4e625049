/*
 * Builds one ToggleButton per category string in a horizontal row, and keeps at most one checked
 * by clearing the others when one is selected. A tap reports either the chosen label and position
 * or a cancel when the checked chip is tapped off. Calling setItems again replaces all chips and
 * drops any previous check state.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ToggleButton

/** A scrolling row of checkable category chips; at most one is checked. */
class CategoryFilterView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    /**
     * This row is the scroll view's single direct child, and every chip goes into it.
     */
    private val row = LinearLayout(context).also { addView(it) }
    private var onItemSelect: ((String, Int) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    fun setItems(items: List<String>) {
        row.removeAllViews()
        items.forEachIndexed { pos, s ->
            row.addView(ToggleButton(context).apply {
                text = s
                textOn = s
                textOff = s
                // The button has already toggled: checked now means newly selected, unchecked means cancelled.
                setOnClickListener {
                    if (isChecked) {
                        // Clears the other chips so only the tapped one stays checked.
                        this@CategoryFilterView.setChecked(pos, true)
                        onItemSelect?.invoke(s, pos)
                    } else {
                        onCancel?.invoke()
                    }
                }
            })
        }
    }

    fun setChecked(pos: Int, checked: Boolean) {
        for (i in 0 until row.childCount) {
            val chip = row.getChildAt(i) as ToggleButton
            // With four chips, setChecked(2, true) checks chip 2 and unchecks 0, 1 and 3, while
            // setChecked(2, false) touches only chip 2; a pos out of range with checked true
            // clears every chip.
            if (i == pos) chip.isChecked = checked else if (checked) chip.isChecked = false
        }
    }

    fun setOnItemSelectListener(listener: ((String, Int) -> Unit)?) {
        // Passing null removes the listener, and taps then report nothing.
        onItemSelect = listener
    }

    fun setOnCancelListener(listener: (() -> Unit)?) {
        onCancel = listener
    }
}
