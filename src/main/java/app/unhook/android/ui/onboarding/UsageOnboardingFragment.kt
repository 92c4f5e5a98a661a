/*
 * Asks the user for usage-access permission. It opens the system usage-access settings and checks
 * the permission again when the result returns. The page advances only once
 * hasUsageStatsPermission is true. Otherwise it shows a toast and logs a denial to Amplitude.
 */
package app.unhook.android.ui.onboarding

import android.content.Intent
import android.provider.Settings
import app.unhook.android.R
import app.unhook.android.util.hasUsageStatsPermission
import app.unhook.android.util.toast
import com.amplitude.api.Amplitude
import org.json.JSONObject

class UsageOnboardingFragment : BaseOnboardingFragment() {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results carrying request code 938 are handled here. All other codes go to the base
        // class.
        if (requestCode == permissionRequestCode) {
            // The grant is read straight from the context rather than from resultCode.
            if (context!!.hasUsageStatsPermission) {
                Amplitude.getInstance().logEvent("view onboarding screen", JSONObject(mapOf(
                        "step name" to "usage access",
                        "step number" to "1")))
                // The host activity moves to the next page. This is the overlay page on M and
                // above, otherwise the Google Fit page.
                callback.onActionPerformed()
            } else {
                // The page stays put so the user can go to settings again.
                context?.let { it.toast(it.getString(R.string.permission_must_granted)) }
                Amplitude.getInstance().logEvent("permission denied", JSONObject(mapOf(
                        "step name" to "usage access",
                        "step number" to "1")))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun launchAction() {
        // This settings screen lists every app, not just this one, so no package URI is passed.
        startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), permissionRequestCode)
    }

    override val permissionRequestCode: Int
        get() = REQUEST_USAGE_ACCESS

    companion object {
        private const val REQUEST_USAGE_ACCESS = 938

        @JvmStatic
        fun create(): UsageOnboardingFragment {
            return UsageOnboardingFragment().apply {
                arguments = createArgsBundle(R.string.usage_access_permission,
                                             R.string.usage_access_rationale,
                                             R.drawable.usage_access,
                                             R.string.empty,
                                             R.string.allow)
            }
        }
    }
}
