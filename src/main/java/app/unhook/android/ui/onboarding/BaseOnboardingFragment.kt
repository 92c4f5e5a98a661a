/*
 * Base class for onboarding screens that all share one layout. createArgsBundle packs resource ids
 * for the title, subheader, image, footer and button label into the fragment arguments, and
 * onViewCreated reads them back to fill the views. The button calls launchAction, which subclasses
 * override to start their own request. The hosting activity must implement ActionCallback;
 * onAttach stores it, and onActivityResult calls it when a result arrives carrying the subclass's
 * permissionRequestCode. The arguments must be set before the view is created.
 */
package app.unhook.android.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.unhook.android.R

abstract class BaseOnboardingFragment : Fragment() {

    interface ActionCallback {
        fun onActionPerformed()
    }

    protected lateinit var callback: ActionCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the activity, rather than failing later when the button is used.
            callback = context as ActionCallback
        } catch (e: ClassCastException) {
            throw IllegalStateException(
                    context.javaClass.simpleName + " must implement " + ActionCallback::class.java.simpleName)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws if the fragment was created without an arguments bundle, so instances are
        // expected to get one from createArgsBundle.
        val arguments = arguments!!
        // Missing text keys fall back to the empty string resource, so that label shows blank
        // instead of crashing.
        view.findViewById<TextView>(R.id.titleView)!!.setText(arguments.getInt(ARG_TITLE_RES, R.string.empty))
        view.findViewById<TextView>(R.id.subheaderView)!!.setText(arguments.getInt(ARG_SUBHEADER_RES, R.string.empty))
        view.findViewById<ImageView>(R.id.imageView)!!.setImageResource(arguments.getInt(ARG_IMAGE_RES))
        view.findViewById<TextView>(R.id.footerView)!!.setText(arguments.getInt(ARG_FOOTER_RES, R.string.empty))
        view.findViewById<Button>(R.id.ctaButton)!!.setText(arguments.getInt(ARG_CTA_LABEL, R.string.empty))
        view.findViewById<Button>(R.id.ctaButton)!!.setOnClickListener { launchAction() }
    }

    /**
     * Default does nothing, so the button is inert unless a subclass overrides this.
     */
    protected open fun launchAction() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked here, so the callback fires whether or not the user granted
        // anything.
        if (requestCode == permissionRequestCode) {
            callback.onActionPerformed()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Each subclass supplies its own code, which both starts its request and matches the returned
     * result.
     */
    abstract val permissionRequestCode: Int

    companion object {

        /**
         * These keys are shared by createArgsBundle and onViewCreated, so renaming one side alone
         * breaks the lookup.
         */
        private val ARG_TITLE_RES = "title"
        private val ARG_SUBHEADER_RES = "subheader"
        private val ARG_IMAGE_RES = "imageRes"
        private val ARG_FOOTER_RES = "footer"
        private val ARG_CTA_LABEL = "ctaLabel"

        @JvmStatic
        fun createArgsBundle(@StringRes titleRes: Int, @StringRes subHeaderRes: Int, @DrawableRes imageRes: Int,
                             @StringRes footerRes: Int, @StringRes ctaLabel: Int): Bundle {
            val bundle = Bundle()
            bundle.putInt(ARG_TITLE_RES, titleRes)
            bundle.putInt(ARG_SUBHEADER_RES, subHeaderRes)
            bundle.putInt(ARG_IMAGE_RES, imageRes)
            bundle.putInt(ARG_FOOTER_RES, footerRes)
            bundle.putInt(ARG_CTA_LABEL, ctaLabel)
            return bundle
        }
    }
}
