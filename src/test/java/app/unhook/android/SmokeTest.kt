package app.unhook.android

import android.support.design.widget.TabLayout
import app.unhook.android.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun opens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)!!
        assertEquals(3, tabs.tabCount)
        assertEquals("Social", tabs.getTabAt(0)!!.text)
    }
}
