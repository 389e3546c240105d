/*
 * The home screen of one eGuide. It selects the guide named by the activity's slug, loads its
 * content asynchronously and fills a grid with the sections the user's level allows; tapping a
 * section opens it. After a load with no action bar style applied, it tries a chain of follow-up
 * screens (disclaimer, intro dialog, deep link) and checks for content updates. A draft flag,
 * restored from saved state and re-read on resume, reloads the content and rebuilds the menu when
 * its value flips. Authentication failures and 404 responses clear the selected guide and send the
 * user to login or to the guide list.
 */
package com.zalvalor.eguide.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.AuthFailureError
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.push.PushMessageListActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.utils.playAnimation
import com.zalvalor.eguide.utils.ErrorHandler

import timber.log.Timber

class HomeActivity : BaseActivity(), AdapterView.OnItemClickListener, IntroDialogFragment.IntroDialogListener {
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val section = parent.getItemAtPosition(position) as Section
        // The clip-reveal animation starts from the tapped cell's full bounds, so the section
        // screen appears to grow out of that tile.
        startActivity(
                SectionActivity.createIntent(this, eGuideSlug, section.slug),
                ActivityOptionsCompat.makeClipRevealAnimation(view, 0, 0, view.width, view.height).toBundle())
    }

    /**
     * Saved and restored across recreation, so the intro dialog is offered at most once for this
     * activity's saved state.
     */
    var introShown: Boolean = false
    val REQUEST_CODE_DISCLAIMER = 1
    /**
     * Null is rejected. The first non-null value is only stored, while later changes call
     * onDraftStateChange. For example, null to true stores silently; true to false then reloads
     * the guide and rebuilds the menu.
     */
    var draft: Boolean? = null
        set(draft) {
            if (draft === null) {
                throw NullPointerException()
            }
            if (draft != field) {
                val oldValue = field
                field = draft
                if (oldValue != null) {
                    onDraftStateChange(draft)
                }
            }
        }

    val STATE_INTRO_SHOWN = "intro-shown"
    val STATE_DRAFT = "draft-mode"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // The draft value is restored before the assignment below. If the manager then reports a
        // different value, that counts as a change and goes through onDraftStateChange.
        if (savedInstanceState != null) {
            introShown = savedInstanceState.getBoolean(STATE_INTRO_SHOWN, false)
            if (savedInstanceState.containsKey(STATE_DRAFT)) {
                draft = savedInstanceState.getBoolean(STATE_DRAFT, false)
            }
        }

        val gridView = findViewById<GridView>(R.id.grid)
        gridView.setOnItemClickListener(this)

        // If any of these calls throws NoSelectedEGuide, no guide can be shown, so the user is
        // sent to the guide list instead.
        try {
            megApplication.eGuideManager.setSelectedEguide(eGuideSlug)
            draft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
            loadEGuide()
        } catch (e: EGuideManager.NoSelectedEGuide) {
            switchEguide()
        }
    }

    /**
     * Determine what activity should be shown next that is more appropriate than just the home
     * screen.
     *
     *
     * For example: If terms and conditions are not yet agreed, start the disclaimer activity.
     *
     *
     * If no other activity should be shown next (the home screen is appropriate), return false
     *
     * @param eGuide the current eGuide
     * @return true if navigation is started to another activity
     */
    private fun proceedToNextScreen(eGuide: EGuideContent): Boolean {
        // Opens the disclaimer for a result, and onActivityResult handles the outcome. Nothing is
        // started while the activity is finishing.
        fun maybeShowDisclaimer(): Boolean {
            if (!megApplication.eGuideManager.isTermsAndConditionsAgreed(eGuide)
                    && !isFinishing) {
                val intent = DisclaimerActivity.createIntent(this@HomeActivity, eGuideSlug, eGuide.getTermsAndConditions()!!)
                startActivityForResult(intent, REQUEST_CODE_DISCLAIMER)
                return true
            }

            return false
        }

        // IntroDialogFragment may return null when no intro is needed. When the dialog closes,
        // onIntroDialogClosed runs the chain again; introShown is then true, so the chain moves on
        // to the deep link.
        fun maybeShowIntro(): Boolean {
            if (!introShown) {
                val fragment = IntroDialogFragment.createIfNeededForEGuide(eGuideSlug, megApplication.eGuideManager)
                if (fragment != null) {
                    fragment.show(supportFragmentManager)
                    introShown = true
                    return true
                }
            }

            return false
        }

        // Navigates only when the deep link produces an intent; a link that yields no intent
        // leaves the home screen in place.
        fun maybeShowDeepLink(): Boolean {
            val deepLink = getEGuideDeepLink()
            if (deepLink != null) {
                val intent = deepLink.createIntent(this@HomeActivity)
                if (intent != null) {
                    startActivity(intent)
                    return true
                }

            }

            return false
        }

        // Short-circuit order decides priority: disclaimer first, then intro, then deep link. At
        // most one of them starts per call.
        return maybeShowDisclaimer() || maybeShowIntro() || maybeShowDeepLink()
    }

    /**
     * @see .proceedToNextScreen
     */
    private fun proceedToNextScreen() {
        // No guide reference is kept, so the content is fetched again through the loader, with no
        // error handler, before the chain is evaluated.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, eGuideMeta ->
            proceedToNextScreen(eGuide)
        }
    }

    override fun onIntroDialogClosed() {
        proceedToNextScreen()
    }

    fun onDraftStateChange(isDraft: Boolean) {
        Timber.d("Draft mode changed to $isDraft")

        loadEGuide()
        invalidateOptionsMenu()
    }

    override fun onResume() {
        super.onResume()

        try {
            // A draft flip made on another screen is picked up here, and the setter triggers the
            // reload. NoSelectedEGuide is ignored because onCreate already routes that case to the
            // guide list.
            draft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
        } catch (e: EGuideManager.NoSelectedEGuide) {
            // Ignore
        }

    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putBoolean(STATE_INTRO_SHOWN, introShown)
        // The draft value is written only when it is known, which lets onCreate use containsKey to
        // tell "unknown" apart from false.
        draft?.let { outState?.putBoolean(STATE_DRAFT, it) }
    }

    fun loadEGuide() {
        setProgressVisible(true)

        val tvError = findViewById<TextView>(R.id.tvError)
        // Wraps ErrorHandler, which is given the error TextView, and intercepts two error kinds
        // before falling back to its default behaviour.
        val errorHandler = object : ErrorHandler(tvError) {
            override fun onErrorResponse(error: VolleyError) {
                // On an authentication failure the user is logged out, the selection is cleared,
                // and login opens with this activity's intent passed along. This screen then
                // finishes.
                if (error is AuthFailureError) {
                    megApplication.accountManager.logOut()
                    megApplication.eGuideManager.clearSelectedEGuide()
                    val intent = LoginActivity.createIntent(this@HomeActivity, eGuideSlug, intent)
                    startActivity(intent)
                    finish()
                } else if (error.networkResponse?.statusCode == VolleySingleton.HTTP_404_NOT_FOUND) {
                    // No longer available
                    megApplication.eGuideManager.clearSelectedEGuide()
                    startActivity(EGuideListActivity.createIntent(this@HomeActivity))
                    Toast.makeText(this@HomeActivity, getString(R.string.eguide_not_found, eGuideSlug),
                            Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    // Every other error is left to the base ErrorHandler.
                    super.onErrorResponse(error)
                }
            }
        }

        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, errorHandler) { eGuide, eGuideMeta ->
            onEGuideLoaded(eGuide, eGuideMeta)
        }
    }

    fun switchEguide() {
        startActivity(EGuideListActivity.createIntent(this@HomeActivity))
        finish()
    }

    fun onEGuideLoaded(eGuide: EGuideContent, eGuideMeta: EGuideMeta) {
        val gridView = findViewById<GridView>(R.id.grid)
        if (eGuide.columnCount != null) {
            // A null column count leaves the grid's layout-defined column count unchanged.
            gridView.numColumns = eGuide.columnCount
        }

        // Sections above the user's level are hidden. For example, a section with requiredLevel 2
        // is dropped when userLevel is 1 and kept when userLevel is 2.
        val sections = eGuide.sections
                .filter { it.requiredLevel <= eGuideMeta.userLevel }
                .toTypedArray()

        val imageLoader = megApplication.volley.imageLoader
        gridView.adapter = SectionGridAdapter(this, sections, imageLoader, eGuide.iconShape)

        // Only the tile shape gets zero padding. Every other icon shape gets the standard padding
        // on all four sides.
        when (eGuide.iconShape) {
            EGuideContent.ICON_SHAPE_TILE -> {
                // Tile icons are drawn to edge
                gridView.setPadding(0, 0, 0, 0)
            }
            else -> {
                val padding = resources.getDimensionPixelSize(R.dimen.padding)
                gridView.setPadding(padding, padding, padding, padding)
            }
        }

        val indicator = findViewById<View>(R.id.draftIndicator)
        if (indicator != null) {
            // An unknown (null) draft state is treated as not draft, which hides the indicator.
            if (draft ?: false) {
                indicator.visibility = View.VISIBLE
                indicator.playAnimation(R.anim.slide_in_left)
            } else {
                indicator.visibility = View.GONE
            }
        }

        // When this returns true, the follow-up screens and the update check below are skipped for
        // this load.
        val styleApplied = applyActionbarStyle(eGuide, null)

        // With a banner, the progress indicator stays up until the image finishes. The grid's
        // weight is then set to 2 to share the height with the banner. Without a banner, the
        // progress indicator is hidden at once.
        if (eGuide.homeBannerImage != null && resources.getBoolean(R.bool.show_banner)) {
            val imgBanner = findViewById<ImageView>(R.id.imgBanner)
            imgBanner.setNetworkImage(imageLoader, eGuide.homeBannerImage.prependBaseUrl(), null,
                    onFinishedListener = {
                        imgBanner.visibility = View.VISIBLE
                        val lp = gridView.layoutParams as LinearLayout.LayoutParams
                        lp.weight = 2f

                        setProgressVisible(false)
                    })
        } else {
            setProgressVisible(false)
        }

        if (!styleApplied) {
            proceedToNextScreen(eGuide)
            checkUpdate()
        }
    }

    fun checkUpdate() {
        // The loader invokes this callback with the newer metadata when an update is found. The
        // user goes from an indefinite snackbar, to the changelog dialog, to the downloader
        // service.
        megApplication.eGuideLoader.checkContentUpdate(eGuideSlug) { eGuideMeta: EGuideMeta ->
            Snackbar.make(findViewById<View>(R.id.grid), R.string.eguide_update_prompt, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.update) {
                        AlertDialog.Builder(this@HomeActivity)
                                .setTitle(R.string.changelog)
                                .setMessage(eGuideMeta.changelog)
                                .setPositiveButton(R.string.update) { _, _ ->
                                    val intent = EGuideDownloaderService.createIntent(this@HomeActivity, eGuideSlug, true)
                                    startService(intent)
                                }
                                .show()
                    }
                    .show()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        try {
            // The switch item is always hidden on this screen. Update content is shown only in
            // draft mode, and an unknown draft state counts as false.
            menu.findItem(R.id.menu_switch_eguide)?.isVisible = false
            menu.findItem(R.id.menu_update_content)?.isVisible = draft ?: false
            // Visibility of the messages item depends on guide content, so it is set in the load
            // callback, after this method has already returned.
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, eGuideMeta ->
                val itemMessages = menu.findItem(R.id.menu_messages)
                itemMessages.isVisible = eGuide.isPushEnabled()
            }
        } catch (e: EGuideManager.NoSelectedEGuide) {
            // Ignore
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.home, menu)
        // The menu is assumed non-null here because the home menu was just inflated into it.
        val searchItem = menu!!.findItem(R.id.menu_search)

        val searchView = searchItem.actionView as SearchView

        searchView.queryHint = getString(R.string.hint_search_eguide)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The submitted query is tracked before SearchActivity opens. Returning true stops
                // the SearchView's default submit handling.
                trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_SEARCH, query)

                val intent = SearchActivity.createIntent(this@HomeActivity, eGuideSlug, query)
                this@HomeActivity.startActivity(intent)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Ignore
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every selected item with a title is tracked, including ones passed on to the superclass.
        item.title?.let {
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_MENUITEM_CLICK, it)
        }

        return when (item.itemId) {
            R.id.menu_settings -> {
                val intent = SettingsActivity.createIntent(this@HomeActivity, eGuideSlug)

                val decorView = findViewById<View>(android.R.id.content)
                val bundle =
                        if (decorView != null)
                            // The settings screen is revealed from the top centre of the content
                            // view, starting from zero size. If no content view is found, it opens
                            // without the animation.
                            ActivityOptionsCompat.makeClipRevealAnimation(decorView, decorView.width / 2, 0, 0, 0).toBundle()
                        else
                            null

                startActivity(intent, bundle)
                true
            }
            R.id.menu_switch_eguide -> {
                megApplication.eGuideManager.clearSelectedEGuide()
                switchEguide()
                true
            }
            R.id.menu_update_content -> {
                // The cached copy of this guide is removed before the reload.
                megApplication.eGuideLoader.removeFromCache(eGuideSlug)
                loadEGuide()
                true
            }
            R.id.menu_messages -> {
                startActivity(PushMessageListActivity.createIntent(this@HomeActivity, eGuideSlug))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onErrorResponse(error: VolleyError) {
        super.onErrorResponse(error)
        // Hides the progress indicator after the base class has handled the error.
        setProgressVisible(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than RESULT_OK, including a back press, counts as refusing the terms.
        // The guide is deselected and the user returns to the list; acceptance resumes the
        // follow-up chain.
        if (requestCode == REQUEST_CODE_DISCLAIMER) {
            if (resultCode != Activity.RESULT_OK) {
                // Terms and conditions not agreed
                megApplication.eGuideManager.clearSelectedEGuide()
                startActivity(EGuideListActivity.createIntent(this))
                finish()
            } else {
                proceedToNextScreen()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the loader's pending requests so their callbacks do not act on this destroyed
        // activity.
        megApplication.eGuideLoader.cancel()
    }

    companion object {
        /**
         * Delegates to the slug overload; a null guide produces an intent with no slug extra.
         */
        fun createIntent(context: Context, eGuide: BaseEGuide? = null) = createIntent(context, eGuide?.slug)

        fun createIntent(context: Context, eGuideSlug: String? = null): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            if (eGuideSlug != null) {
                intent.putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
            }

            return intent
        }
    }
}
