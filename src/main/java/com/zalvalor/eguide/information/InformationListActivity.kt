/*
 * Lists a guide's informational entries plus two about links, and opens the one tapped. onCreate
 * loads the guide asynchronously and fills the list from getInformationList. onItemClick runs an
 * InformationLink's action directly and converts any other entry to SimpleInformation for
 * InformationDetailActivity.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Information
import com.zalvalor.eguide.utils.ErrorHandler

class InformationListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = parent!!.getItemAtPosition(position)
        if (item is InformationLink) {
            item.onClick(this)
        } else {
            // Disclaimer and Information are wrapped so they can travel as a Parcelable extra; any
            // other item type throws ClassCastException.
            val information = when (item) {
                is SimpleInformation -> item
                is Disclaimer -> SimpleInformation(item)
                is Information -> SimpleInformation(item)
                else -> throw ClassCastException("${item.javaClass.name} is not a supported information type")
            }
            startActivity(InformationDetailActivity.createIntent(this, eGuideSlug, information))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_bottom_nav)
        val listView = findViewById<ListView>(R.id.list)
        listView.onItemClickListener = this
        setProgressVisible(true)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, ErrorHandler(this)) { eGuide, _ ->
            applyActionbarStyle(eGuide, this, false)
            // simple_list_item_1 shows each item's toString, which SimpleInformation and
            // InformationLink define as their name.
            listView.adapter = ArrayAdapter<Any>(this, android.R.layout.simple_list_item_1,
                    getInformationList(eGuide))
            setProgressVisible(false)
        }
    }

    /**
     * Builds entries in a fixed order: the introduction only if non-empty, the terms if not null,
     * then all guide informations, then the two about links. For example, an empty introduction
     * and null terms leave the guide's informations followed by exactly two links.
     */
    fun getInformationList(eGuide: EGuideContent): List<Any> {
        val informationList = ArrayList<Any>()
        if (eGuide.introduction.isNotEmpty()) {
            informationList.add(SimpleInformation(getString(R.string.introduction), eGuide.introduction))
        }
        eGuide.getTermsAndConditions()?.let { informationList.add(it) }
        informationList.addAll(eGuide.informations)
        // The eGuide object itself is the format argument for the about_eguide string.
        informationList.add(InformationLink(getString(R.string.about_eguide, eGuide)) {
            val intent = AboutEGuideActivity.createIntent(this, eGuide.slug)
            startActivity(intent)
        })
        informationList.add(InformationLink(getString(R.string.about_app)) {
            val intent = AboutAppActivity.createIntent(this, eGuideSlug)
            startActivity(intent)
        })
        return informationList
    }

    companion object {
        /**
         * Carries only the guide slug; the list is built after the guide loads.
         */
        fun createIntent(context: Context, eGuideSlug: String): Intent =
                Intent(context, InformationListActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }
}
