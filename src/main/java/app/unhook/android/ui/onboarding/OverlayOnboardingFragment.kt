/*
 * Asks the user for the draw-over-other-apps permission on Android M and above. launchAction opens
 * the system overlay settings for this app. onActivityResult matches the request code, re-checks
 * the grant and logs the outcome to Amplitude. The page advances only when the grant is present.
 */
package app.unhook.android.ui.onboarding

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.unhook.android.R
import app.unhook.android.util.canDrawOverlays
import app.unhook.android.util.toast
import com.amplitude.api.Amplitude
import org.json.JSONObject

/**
 * The activity adds this page only when SDK_INT >= M, where ACTION_MANAGE_OVERLAY_PERMISSION
 * exists.
 */
@TargetApi(Build.VERSION_CODES.M)
class OverlayOnboardingFragment : BaseOnboardingFragment() {

    override fun onStart() {
        super.onStart()
        Amplitude.getInstance().logEvent("view onboarding screen", JSONObject(mapOf(
                "step name" to "display over",
                "step number" to "2")))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not read; the grant is checked directly with canDrawOverlays after
        // returning from settings.
        if (requestCode == permissionRequestCode) {
            if (context!!.canDrawOverlays) {
                Amplitude.getInstance().logEvent("permission granted", JSONObject(mapOf(
                        "step name" to "display over",
                        "step number" to "2")))
                // The grant is present, so the host activity shows the next page or finishes.
                callback.onActionPerformed()
            } else {
                // Without the grant the pager stays on this page, and the toast tells the user
                // why.
                context?.let { it.toast(it.getString(R.string.permission_must_granted)) }
                Amplitude.getInstance().logEvent("permission denied", JSONObject(mapOf(
                        "step name" to "display over",
                        "step number" to "2")))
            }
        } else {
            // Results with other request codes go to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun launchAction() {
        // The package: URI opens the settings screen for this app only. The result comes back with
        // permissionRequestCode, which is 939 here.
        startActivityForResult(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                       Uri.parse("package:${context?.packageName}")),
                permissionRequestCode)
    }

    /**
     * This code separates this page's settings result from the usage page's 938.
     */
    override val permissionRequestCode: Int
        get() = REQUEST_OVERLAY_PERMISSION

    companion object {
        private const val REQUEST_OVERLAY_PERMISSION = 939

        @JvmStatic
        fun create(): OverlayOnboardingFragment {
            return OverlayOnboardingFragment().apply {
                // R.string.empty fills the fourth argument, where the welcome page passes a footer
                // string.
                arguments = createArgsBundle(R.string.overlay_permission,
                                             R.string.overlay_rationale,
                                             R.drawable.overlay_permission,
                                             R.string.empty,
                                             R.string.allow)
            }
        }
    }

}
