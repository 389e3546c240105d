package com.zalvalor.eguide

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.utils.isDarkColor
import com.zalvalor.eguide.utils.parseColor

class BottomNavFragment : Fragment(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps darkTheme across configuration changes, so the view is
        // reinflated in the last chosen theme.
        retainInstance = true
    }

    val selectedItemScale = 1.2f
    val selectedItemAlpha = 1f
    val eGuideSlug by lazy { (activity as? BaseActivity)?.getEGuideSlugOrNull() }
    /** Tracks whether the current theme is dark. It defaults to true. */
    var darkTheme = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Use the context as given by the activity, but override the base theme with one customized for the bottom navigation.
        val context = ContextThemeWrapper(activity, if (darkTheme) R.style.AppTheme_NavBar else R.style.AppTheme_NavBar_Light)
        // Only the nav bar's inflation uses the nav theme. The activity's theme is left unchanged.
        val themedInflater = inflater.cloneInContext(context)

        return themedInflater.inflate(R.layout.fragment_bottom_nav, container, false)
    }

    /**
     * Gets the menu item that corresponds to the current activity.
     */
    @IdRes
    fun getCurrentItem(): Int? {
        return when {
            // The list and detail screens both map to the Info button.
            activity is InformationListActivity || activity is InformationDetailActivity -> R.id.btnInfo
            activity is HomeActivity -> R.id.btnHome
            activity is BookmarksActivity -> R.id.btnBookmarks
            else -> null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navigationView = view.findViewById<View>(R.id.bottom_navigation)

        // apply eguide style
        setupNavStyle(navigationView)

        // select icon
        getCurrentItem()?.let { selectItem(it) }

        navigationView.findViewById<View>(R.id.btnInfo).setOnClickListener(this)
        navigationView.findViewById<View>(R.id.btnHome).setOnClickListener(this)
        navigationView.findViewById<View>(R.id.btnBookmarks).setOnClickListener(this)
    }

    fun setupNavStyle(navLayout: View) {
        // This runs asynchronously. Nothing changes if the slug is null, the application is not a
        // MegApplication, or the eGuide has no action bar color.
        eGuideSlug?.let {
            (activity?.application as? MegApplication)?.eGuideLoader?.loadEGuideAsync(it, null) { eGuideContent, _ ->
                eGuideContent.actionBarColorString?.parseColor()?.let { actionBarColor ->
                    navLayout.background = ColorDrawable(actionBarColor)
                    val newThemeDark = actionBarColor.isDarkColor()
                    // The reattached view runs this again. By then darkTheme already matches, so
                    // the detach/attach happens at most once per theme change.
                    if (newThemeDark != darkTheme) {
                        // In order for the fragment to recreate its view with a different theme, it needs to be reattached to its parent activity.
                        // Its state and child fragments (if any) are preserved.
                        darkTheme = newThemeDark
                        fragmentManager?.beginTransaction()?.detach(this)?.attach(this)?.commitAllowingStateLoss()
                    }
                }
            }
        }
    }

    /** Selects an item from the navigation bar. */
    fun selectItem(@IdRes id: Int) {
        // Does nothing if the view is not created yet or has no item with this id.
        view?.findViewById<ImageView>(id)?.let {
            it.isActivated = true
            it.scaleX = selectedItemScale
            it.scaleY = selectedItemScale
            it.alpha = selectedItemAlpha
        }
    }

    override fun onClick(v: View?) {
        activity?.let {
            // The host must be a BaseActivity, or this cast throws.
            val eGuideSlug = (it as BaseActivity).eGuideSlug
            // Tapping the item of the current screen does nothing.
            val intent = if (v?.id != getCurrentItem()) {
                // Only resolve intent if it doesn't correspond to the current activity.
                when (v?.id) {
                    R.id.btnInfo -> InformationListActivity.createIntent(it, eGuideSlug)
                    R.id.btnHome -> HomeActivity.createIntent(it, eGuideSlug)
                    R.id.btnBookmarks -> BookmarksActivity.createIntent(it, eGuideSlug)
                    else -> null
                }
            } else {
                null
            }

            if (intent != null) {
                // Clear back stack when navigating to top-level activities (Info, Home, ...)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // v is non-null here, because an intent exists only when v's id matched a button.
                // The reveal starts at the view's top-left corner and grows to its full size.
                val options = ActivityOptionsCompat.makeClipRevealAnimation(v!!, 0, 0, v.width, v.height)
                startActivity(intent, options.toBundle())
            }

        }
    }

}
