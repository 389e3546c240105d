/*
 * Shows a first-run dialog for one eGuide, identified by slug, that lets the user choose push
 * notifications and a content download before using it. The view is filled in only after the
 * eGuide content loads asynchronously, and that is also when Continue gets its click handler. On
 * Continue the chosen options are applied, the eGuide is marked configured, an analytics event is
 * logged and the dialog dismisses itself. Dismissal then notifies the hosting activity if it
 * implements IntroDialogListener. createIfNeededForEGuide reads the same configured flag, so once
 * Continue has run for a slug, later calls return null for that slug.
 */
package com.zalvalor.eguide.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.pm.ShortcutManagerCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide.addEGuideLauncherShortcut

class IntroDialogFragment : DialogFragment() {
    companion object {
        const val TAG = "eguide-intro-dialog"
        const val ARG_EGUIDE_SLUG = "eguide-slug"

        /**
         * The slug goes into the arguments bundle so it survives fragment recreation, and
         * eGuideSlug reads it back from there.
         */
        fun newInstance(eGuideSlug: String): IntroDialogFragment {
            val fragment = IntroDialogFragment()
            val args = Bundle()
            args.putString(ARG_EGUIDE_SLUG, eGuideSlug)
            fragment.arguments = args
            return fragment
        }

        /**
         * Returns null when the manager already reports the slug as configured, which happens once
         * the Continue handler has run for that slug.
         */
        fun createIfNeededForEGuide(eGuideSlug: String, eGuideManager: EGuideManager): IntroDialogFragment? {
            if (eGuideManager.isEGuideConfigured(eGuideSlug)) {
                return null
            }
            return newInstance(eGuideSlug)
        }
    }

    interface IntroDialogListener {
        fun onIntroDialogClosed()
    }

    /**
     * The bundle is read on first access, and the read throws if the fragment was built without
     * newInstance, because arguments is then null.
     */
    val eGuideSlug: String by lazy {
        arguments!!.getString(IntroDialogFragment.ARG_EGUIDE_SLUG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_eguide_intro, container, false)
    }

    fun show(manager: FragmentManager) {
        // The eGuide may load after the screen has saved its state.
        manager.beginTransaction().add(this, TAG).commitAllowingStateLoss()
    }

    /**
     * Continue has no click handler until setupView runs inside the loader callback, after the
     * eGuide content is available.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val megApplication = activity!!.application as MegApplication
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
            setupView(view, eGuide)
        }
    }

    fun setupView(view: View, eGuide: EGuideContent) {
        val megApplication = activity!!.application as MegApplication

        view.findViewById<TextView>(R.id.tvInstitutionName).text = eGuide.name

        val checkHomescreenShortcut = view.findViewById<CheckBox>(R.id.checkHomescreenShortcut)
        checkHomescreenShortcut.visibility = View.GONE
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(view.context)) {
            checkHomescreenShortcut.isChecked = false
            checkHomescreenShortcut.isEnabled = false
        }

        val checkPushNotifications = view.findViewById<CheckBox>(R.id.checkPushNotifications)
        // When notifications are not allowed or this eGuide has push disabled, the option is
        // hidden and unchecked. configurePush below then receives false.
        if (!megApplication.pushManager.areNotificationAllowed() || !eGuide.isPushEnabled()) {
            checkPushNotifications.isChecked = false
            checkPushNotifications.visibility = View.GONE
        }

        val checkDownloadContent = view.findViewById<CheckBox>(R.id.checkDownloadContent)


        val btnContinue = view.findViewById<View>(R.id.btnContinue)
        btnContinue.isEnabled = true
        btnContinue.setOnClickListener {
            if (checkHomescreenShortcut.isChecked && checkHomescreenShortcut.visibility == View.VISIBLE) {
                addEGuideLauncherShortcut(view.context, eGuide, false)
            }

            // configurePush runs on every Continue with the checkbox state, so push is switched
            // off explicitly as well as on.
            megApplication.pushManager.configurePush(eGuideSlug, checkPushNotifications.isChecked)

            if (checkDownloadContent.isChecked) {
                val intent = EGuideDownloaderService.createIntent(view.context, eGuideSlug)
                activity?.startService(intent)
            }

            // This flag is set only after the choices are applied, and it is what makes
            // createIfNeededForEGuide return null later.
            megApplication.eGuideManager.setEGuideConfigured(eGuideSlug)

            // Each choice is logged as the string "true" or "false".
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, "introduction-continue", eGuideSlug, mutableMapOf(
                    "Add homescreen shortcut" to checkHomescreenShortcut.isChecked.toString(),
                    "Download content" to checkDownloadContent.isChecked.toString(),
                    "Enable push notifications" to checkPushNotifications.isChecked.toString()
                    ))

            // onDismiss tells the listener.
            dismiss()
        }
    }

    /**
     * This runs on every dismissal, including the one from Continue. If the activity does not
     * implement IntroDialogListener, the notification is silently skipped.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        (activity as? IntroDialogListener)?.onIntroDialogClosed()
    }

    /**
     * Turning off cancel and outside-touch dismissal means the back key and taps outside the
     * dialog do not close it. Within this class, Continue's dismiss call is what closes it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

}
