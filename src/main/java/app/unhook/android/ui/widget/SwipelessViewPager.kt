/*
 * A ViewPager that ignores all touch input, so pages change only when code sets the current item.
 */
package app.unhook.android.ui.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class SwipelessViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    // Disable swiping using touch
    override fun canScrollHorizontally(direction: Int) = false
    /**
     * Never intercepting leaves touches to child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?) = false
    override fun onTouchEvent(ev: MotionEvent?) = false
}
