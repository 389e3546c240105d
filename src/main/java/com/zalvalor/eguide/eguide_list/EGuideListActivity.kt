/*
 * Fetches the eGuide list, filtered by the chosen institution group when one is set, and fills a
 * searchable list that marks which eGuides the account can open. onCreate goes to the institution
 * list first when no group choice exists. Otherwise loadEGuides sends the request, and
 * onEGuidesLoaded builds the adapter, reapplies the current search text and, from Android 7.1,
 * refreshes launcher shortcuts. A tap opens the eGuide's home when it is accessible, and the login
 * screen when it is not. A no-connection error falls back to the saved list file, read on a
 * background thread.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.paginated.EGuideListResponse
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.eguide.getEGuideListFile
import com.zalvalor.eguide.eguide.updateEGuideAppShortcuts
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.readObject
import io.sentry.Sentry

/**
 * Lists the eGuides of the chosen institution group, or all of them grouped by institution group.
 * Until a group is chosen, the institution list is shown instead.
 */
class EGuideListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    companion object {
        /**
         * Key of the query parameter that loadEGuides adds when a group slug is set.
         */
        const val PARAM_INSTITUTION_GROUP_SLUG = "institution__groups__slug"

        fun createIntent(context: Context): Intent = Intent(context, EGuideListActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning right after finish() keeps onCreate from inflating the layout or sending a
        // request for a screen that is closing.
        if (!megApplication.institutionManager.isInstitutionGroupSelected) {
            startActivity(InstitutionListActivity.createIntent(this))
            finish()
            return
        }

        setContentView(R.layout.activity_eguide_list)
        val listView = findViewById<ListView>(R.id.list)
        listView.onItemClickListener = this

        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            // Before the first response there is no adapter, so the as? cast yields null and
            // typing does nothing yet; onEGuidesLoaded applies the text later.
            override fun afterTextChanged(s: Editable) {
                (listView.adapter as? HierarchicalEGuideAdapter)?.filter?.filter(s)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        loadEGuides()
    }

    fun loadEGuides() {
        setProgressVisible(true)
        // A null slug leaves groupFilter null, so the request carries no group parameter.
        val groupFilter = megApplication.institutionManager.institutionGroupSlug?.let { mapOf(PARAM_INSTITUTION_GROUP_SLUG to it) }
        sendRequest(EGuideListRequest(this, this, megApplication.accountManager, groupFilter, true) { response ->
            onEGuidesLoaded(response)
        })
    }

    fun onEGuidesLoaded(response: EGuideListResponse) {
        val eGuides = response.objects.asList()
        val accountManager = megApplication.accountManager
        // showingAllEGuides picks between the single-group list and the list grouped by
        // institution group.
        val adapter = HierarchicalEGuideAdapter(this, eGuides, accountManager.eguideSlugs,
                megApplication.institutionManager.showingAllEGuides())
        findViewById<ListView>(R.id.list).adapter = adapter
        // Reapplying the search box text keeps whatever the user typed before or during the load
        // in effect on the new adapter.
        adapter.filter.filter(findViewById<EditText>(R.id.search).text)
        setProgressVisible(false)

        // App shortcuts need API 25, and only eGuides the account can open become shortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateEGuideAppShortcuts(this, eGuides.filter { accountManager.isEguideAccessible(it) })
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Group header rows are not eGuides.
        val eGuide = parent.getItemAtPosition(position) as? EGuide ?: return

        // The selected eGuide is recorded before HomeActivity starts. A locked eGuide goes to
        // login with the eGuide, so access can be granted for it.
        if (megApplication.accountManager.isEguideAccessible(eGuide)) {
            megApplication.eGuideManager.setSelectedEguide(eGuide)
            startActivity(HomeActivity.createIntent(this, eGuide))
        } else {
            startActivity(LoginActivity.createIntent(this, eGuide))
        }
    }

    /**
     * Only a NoConnectionError with an existing cache file takes the offline path. Any other
     * error, or a missing file, gets the base handling and hides the progress.
     */
    override fun onErrorResponse(error: VolleyError) {
        val handleError = {
            super.onErrorResponse(error)
            setProgressVisible(false)
        }

        // Offline: fall back to the list stored by the last successful request
        if (error !is NoConnectionError || !getEGuideListFile(this).exists()) {
            handleError()
            return
        }

        // A read failure is reported to Sentry and then handled like any other error. A successful
        // read runs the same onEGuidesLoaded as a network response, shortcuts included.
        doAsync({
            getEGuideListFile(this).readObject(EGuideListResponse::class)
        }, { exception ->
            Sentry.capture(exception)
            handleError()
        }, {
            onEGuidesLoaded(it)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.eguide_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_change_institution -> {
                // Clearing the group first makes the institution list open with no choice, and
                // finishing means Back does not return to the old group's list.
                megApplication.institutionManager.clearInstitutionGroup()
                startActivity(InstitutionListActivity.createIntent(this))
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
