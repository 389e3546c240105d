/*
 * Shows the push message history for one eGuide. onCreate reads the slug from the intent, fetches
 * the message list from the API and styles the action bar once the eGuide loads. Tapping a row
 * opens its target by link type, and an options-menu switch turns pushes for the guide on or off.
 * Progress shows while the request runs and is hidden on either success or error.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.PushMessage
import com.zalvalor.eguide.api.models.paginated.PushMessageListResponse
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.utils.openInBrowser

class PushMessageListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        val listView = findViewById<ListView>(R.id.list).apply {
            onItemClickListener = this@PushMessageListActivity
        }

        val eGuideSlug = intent.getStringExtra(EXTRA_EGUIDE_SLUG)
        loadMessages(eGuideSlug, listView)

        // Runs alongside the message request; only the action bar style depends on the loaded
        // eGuide.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, meta ->
            applyActionbarStyle(eGuide, this, false)
        }
    }


    fun loadMessages(eGuideSlug: String, listView: ListView){
        setProgressVisible(true)

        // A GET filtered by the slug as eguide__slug. This activity is passed in, and its
        // onErrorResponse override hides the progress on failure.
        val request = GsonRequest(
                Request.Method.GET,
                ApiConstants.PUSH_MESSAGE_LIST_URL,
                this,
                { response: PushMessageListResponse ->
                    listView.adapter = PushMessageAdapter(this, response.objects)
                    // The empty view is attached only after a response arrives, so the no-messages
                    // text does not show while loading.
                    listView.emptyView = findViewById<TextView>(R.id.empty).apply {
                        text = getString(R.string.no_messages)
                    }
                    setProgressVisible(false)
                },
                PushMessageListResponse::class, megApplication.accountManager,
                mapOf("eguide__slug" to eGuideSlug))

        sendRequest(request)
    }

    override fun onErrorResponse(error: VolleyError) {
        super.onErrorResponse(error)
        setProgressVisible(false)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val message = parent.getItemAtPosition(position) as PushMessage

        // 1 opens a section, 2 an information page and 3 the web link. Each branch needs its own
        // field set, or !! throws, and other types do nothing.
        when (message.getLinkType()) {
            1 -> startActivity(SectionActivity.createIntent(this, message.eGuideSlug, message.sectionSlug!!))
            2 -> startActivity(InformationDetailActivity.createIntent(this, message.eGuideSlug, message.informationSlug!!))
            3 -> openInBrowser(this, message.webLink!!)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.messages, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val switchItem = menu.findItem(R.id.menu_toggle_push)
        // The menu item's action view must be a SwitchCompat, or the cast throws.
        val switchCompat = switchItem.actionView as SwitchCompat

        val pushMessageManager = megApplication.pushManager
        // The switch shows whether the guide's slug is an Airship tag, and toggling it adds or
        // removes that tag.
        switchCompat.isChecked = pushMessageManager.isPushEnabledForEGuide(eGuideSlug)
        switchCompat.setOnCheckedChangeListener { buttonView, isChecked ->
            pushMessageManager.configurePush(eGuideSlug, isChecked)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    companion object {
        /**
         * Sets the slug extra that onCreate reads.
         */
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, PushMessageListActivity::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
    }
}
