/*
 * Builds the first, introductory onboarding page. It needs no permission. The legal disclaimer is
 * shown as HTML with tappable links, each start logs a screen view to Amplitude, and the action
 * button advances the pager at once.
 */
package app.unhook.android.ui.onboarding

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import app.unhook.android.R
import com.amplitude.api.Amplitude
import org.json.JSONObject

class WelcomeOnboardingFragment: BaseOnboardingFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.legalView)!!.let {
            // The legalView is made visible only on this page.
            it.visibility = View.VISIBLE
            val disclaimerText = getString(R.string.legal_disclaimer)
            // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N). Older
            // devices fall back to the one-argument form.
            val disclaimerSpannable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(disclaimerText, Html.FROM_HTML_MODE_LEGACY)
            else
                @Suppress("DEPRECATION")
                Html.fromHtml(disclaimerText)
            it.text = disclaimerSpannable
            // LinkMovementMethod lets taps on the disclaimer's links open them. Without it the
            // links would show but not respond.
            it.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun onStart() {
        super.onStart()
        Amplitude.getInstance().logEvent("view onboarding screen", JSONObject(mapOf(
                "step name" to "intro",
                "step number" to "0")))
    }

    /**
     * There is no permission to request, so the action moves straight to the next page.
     */
    override fun launchAction() {
        callback.onActionPerformed()
    }

    /**
     * No activity is started for a result here, so this value is never matched in
     * onActivityResult.
     */
    override val permissionRequestCode: Int
        get() = 0

    companion object {
        @JvmStatic
        fun create(): WelcomeOnboardingFragment {
            return WelcomeOnboardingFragment().apply {
                arguments = createArgsBundle(R.string.welcome_title,
                                             R.string.welcome_subheader,
                                             R.drawable.ic_welcome,
                                             R.string.welcome_footer,
                                             R.string.lets_go)
            }
        }
    }
}
