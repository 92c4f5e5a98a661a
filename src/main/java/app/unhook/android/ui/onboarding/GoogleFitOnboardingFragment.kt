/*
 * Onboarding step that asks for step-count access linked to a Google account. launchAction starts
 * the request in a coroutine with this screen's request code, and the outcome comes back through
 * onActivityResult. That handler checks the permission off the main thread. On success it sets the
 * analytics user id to the account email, logs the grant, and switches to the UI thread to notify
 * the host. On denial it shows a toast and logs the refusal. onStart logs each view of this step,
 * and create builds the fragment with its fixed resources.
 */
package app.unhook.android.ui.onboarding

import android.content.Intent

import app.unhook.android.R
import app.unhook.android.util.hasStepCountPermission
import app.unhook.android.util.requestStepCountPermission
import app.unhook.android.util.toast

import com.amplitude.api.Amplitude
import com.google.android.gms.auth.api.signin.GoogleSignIn

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

import org.json.JSONObject

class GoogleFitOnboardingFragment : BaseOnboardingFragment() {

    override fun onStart() {
        super.onStart()
        Amplitude.getInstance().logEvent(
                "view onboarding screen",
                JSONObject(
                        mapOf(
                                "step name" to "link Google Fit",
                                "step number" to "3"
                        )
                )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == permissionRequestCode) {
            // With no context argument, this coroutine runs on the default dispatcher rather than
            // the main thread, so UI work below is wrapped in launch(UI).
            launch {
                // Throws inside the coroutine if the fragment has already detached by the time the
                // check runs.
                val context = this@GoogleFitOnboardingFragment.context!!
                if (hasStepCountPermission(context)) {
                    // Reads the signed-in account straight from the returned intent; a null result
                    // throws.
                    val account = GoogleSignIn.getSignedInAccountFromIntent(data).result!!
                    val email = account.email
                    if (email != null) {
                        // The email is used as the analytics user id only when the account exposes
                        // one.
                        Amplitude.getInstance().setUserId(email)
                    }
                    Amplitude.getInstance().logEvent(
                            "permission granted",
                            JSONObject(
                                    mapOf(
                                            "step name" to "link Google Fit",
                                            "step number" to "3"
                                    )
                            )
                    )

                    // The callback drives the host activity, so it is dispatched back to the main
                    // thread.
                    launch(UI) {
                        callback.onActionPerformed()
                    }
                } else {
                    // The fragment may have been detached meanwhile, so its context is read again
                    this@GoogleFitOnboardingFragment.context?.run {
                        launch(UI) {
                            toast(getString(R.string.permission_must_granted))
                        }
                    }
                    // The denial is logged even when no context is left to show the toast.
                    Amplitude.getInstance().logEvent(
                            "permission denied",
                            JSONObject(
                                    mapOf(
                                            "step name" to "link Google Fit",
                                            "step number" to "3"
                                    )
                            )
                    )
                }

            }

        } else {
            // Results with any other request code fall through to the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun launchAction() {
        // The request is only started here; its outcome arrives later in onActivityResult under
        // the same code.
        launch {
            requestStepCountPermission(this@GoogleFitOnboardingFragment, permissionRequestCode)
        }
    }

    override val permissionRequestCode: Int
        get() = REQUEST_LINK_GOOGLE

    companion object {

        /**
         * The request code shared by launchAction and onActivityResult.
         */
        private val REQUEST_LINK_GOOGLE = 940

        @JvmStatic
        fun create(): GoogleFitOnboardingFragment {
            val fragment = GoogleFitOnboardingFragment()
            // The footer uses the empty string resource, so that line stays blank on this screen.
            fragment.arguments = BaseOnboardingFragment.createArgsBundle(R.string.link_google_title, R.string.link_google_rationale,
                    R.drawable.google_account_picker, R.string.empty, R.string.link)
            return fragment
        }
    }

}
