/*
 * Shows the institution groups a user can pick from and opens the e-guide list for the chosen
 * group. onCreate adds a header row, sends the network request and may open the walkthrough on
 * top. The response, or a cached copy read from disk when offline, goes through
 * onInstitutionGroupsLoaded, which fills the list. Picking a group or the all-e-guides menu entry
 * stores the choice in the institution manager before the e-guide list starts.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.ActionBar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.InstitutionGroup
import com.zalvalor.eguide.api.models.paginated.InstitutionGroupListResponse
import com.zalvalor.eguide.api.requests.InstitutionGroupListRequest
import com.zalvalor.eguide.eguide.getInstitutionGroupListFile
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.readObject
import com.zalvalor.eguide.walkthrough.WalkthroughActivity
import io.sentry.Sentry

class InstitutionListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, InstitutionListActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_USE_LOGO)
            setLogo(R.drawable.logo_meg)
        }

        val listView = findViewById<ListView>(R.id.list)
        setupListView(listView)

        loadInstitutions()

        // The request is already sent when the walkthrough opens, so the list can load behind it.
        if (!megApplication.isWalkthroughComplete) {
            startActivity(WalkthroughActivity.createIntent(this))
        }
    }

    private fun setupListView(listView: ListView) {
        val headerView = LayoutInflater.from(this).inflate(R.layout.item_header, listView, false) as TextView
        headerView.text = getString(R.string.select_institution)
        // The header takes position 0, so list positions run one ahead of the adapter's. That is
        // why onItemClick resolves the item through getItemAtPosition.
        listView.addHeaderView(headerView)

        listView.onItemClickListener = this
    }

    fun loadInstitutions() {
        // Progress is hidden again in onInstitutionGroupsLoaded, on both the network path and the
        // cached path.
        setProgressVisible(true)
        sendRequest(InstitutionGroupListRequest(this, this,
            { response ->
                onInstitutionGroupsLoaded(response)
            }, megApplication.accountManager, true)
        )
    }

    fun onInstitutionGroupsLoaded(response: InstitutionGroupListResponse) {
        val listView = findViewById<ListView>(R.id.list)
        val hardcodedInstitutionGroupSlugs = megApplication.institutionManager.hardcodedInstitutionGroupSlugs
        // When a slug set is configured, only the groups it names are shown, so an empty set shows
        // none. A null set shows every group from the response.
        val institutionGroups =
            if (hardcodedInstitutionGroupSlugs != null) {
                response.objects.filter { it.slug in hardcodedInstitutionGroupSlugs }
            } else {
                response.objects.asList()
            }
        // ArrayAdapter shows each group's toString() in the simple list row.
        listView.adapter = ArrayAdapter<InstitutionGroup>(this, android.R.layout.simple_list_item_1, institutionGroups)

        setProgressVisible(false)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.getItemAtPosition(position)
        // The header row yields no InstitutionGroup, so tapping it does nothing.
        if (item !is InstitutionGroup) {
            return
        }

        megApplication.institutionManager.setInstitutionGroup(item)

        val activityOptions = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
        startActivity(EGuideListActivity.createIntent(this), activityOptions.toBundle())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.institution_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onErrorResponse(error: VolleyError) {
        // The parent's handling is kept as a lambda so it can run from both the early exit and the
        // read-failure callback.
        val handleError = { super.onErrorResponse(error) }

        // Offline: fall back to the cached institution group list if there is one
        if (error !is NoConnectionError || !getInstitutionGroupListFile(this).exists()) {
            handleError()
            return
        }

        // The first block reads the cache. If it throws, the exception goes to Sentry and the
        // original error is handled as usual. Otherwise the cached response fills the list like a
        // fresh one.
        doAsync({
            getInstitutionGroupListFile(this).readObject(InstitutionGroupListResponse::class)
        }, { exception ->
            Sentry.capture(exception)
            handleError()
        }, {
            onInstitutionGroupsLoaded(it)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_all_eguides -> {
                // A null group stands for all e-guides. finish removes this screen, so Back does
                // not return to it.
                megApplication.institutionManager.setInstitutionGroup(null)
                startActivity(EGuideListActivity.createIntent(this))
                finish()
                true
            }
            // let turns the Unit result of startActivity into true, marking the item as handled.
            R.id.menu_about -> startActivity(AboutAppActivity.createIntent(this)).let { true }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
