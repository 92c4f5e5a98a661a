/*
 * Checks how Adapter lays out a Games page from the installed apps: one header row followed by one
 * row per app, with time left rounded up and usage rounded down. Roblox has used 28:59, so the
 * header has 30:00 − 28:59 = 61 s left and shows "2 mins", while its row shows "28 mins".
 */
package app.unhook.android.ui

import android.widget.FrameLayout
import android.widget.TextView

import app.unhook.android.R
import app.unhook.android.app
import app.unhook.android.install
import app.unhook.android.model.GamesTracking

import java.util.concurrent.TimeUnit.MINUTES
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdapterTest {
    @Test
    fun aHeaderRowPrecedesTheInstalledAppsAndRoundsMinutesLeftUp() {
        // The rows come from installed packages, so both games must be installed before
        // refreshData reads the package manager.
        install("com.kwalee.gofish1", "Go Fish")
        install("com.roblox.client", "Roblox")
        GamesTracking.reset()
        GamesTracking.resetTimeLimit()
        GamesTracking["com.roblox.client"]!!.usageDuration = MINUTES.toMillis(29) - SECONDS.toMillis(1)
        val adapter = Adapter(GamesTracking)
        adapter.refreshData(app.packageManager)
        val parent = FrameLayout(app)

        // One header plus two app rows.
        assertEquals(3, adapter.itemCount)
        // The view type decides whether the header layout or the row layout is inflated.
        val header = adapter.createViewHolder(parent, adapter.getItemViewType(0))
        adapter.bindViewHolder(header, 0)
        assertEquals("2 mins", header.itemView.findViewById<TextView>(R.id.timeLeft)!!.text)
        val names = (1..2).map {
            val row = adapter.createViewHolder(parent, adapter.getItemViewType(it))
            adapter.bindViewHolder(row, it)
            row.itemView.findViewById<TextView>(R.id.name)!!.text.toString() + " " +
                    row.itemView.findViewById<TextView>(R.id.duration)!!.text
        }
        // Go Fish has no usage, so its row reads 0 mins.
        assertEquals(listOf("Go Fish 0 mins", "Roblox 28 mins"), names)
    }
}
