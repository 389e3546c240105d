/*
 * Shows the introduction pages in a ViewPager, built from three resource arrays of headings, texts
 * and images read at the same index. One button moves forward a page at a time. On the last page
 * it records completion in MegApplication and closes. A page listener labels the button Done on
 * the last page and Next everywhere else.
 */
package com.zalvalor.eguide.walkthrough

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.widget.Button

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R

/**
 * Introduces the app once, page by page. The last page's button marks the walkthrough complete.
 */
class WalkthroughActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, WalkthroughActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walkthrough)

        val headings = resources.getStringArray(R.array.walkthrough_headings)
        val texts = resources.getStringArray(R.array.walkthrough_texts)
        val images = resources.obtainTypedArray(R.array.walkthrough_images)
        // Pages are counted by headings, so the texts and images arrays need at least as many
        // entries.
        val pages = headings.indices.map { Page(headings[it], texts[it], ContextCompat.getDrawable(this, images.getResourceId(it, 0))!!) }
        // The TypedArray is recycled only after every page has taken its drawable.
        images.recycle()

        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = WalkthroughAdapter(this, pages)

        val btnNext = findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener {
            // Checks pager.currentItem, not the label, so a swipe to the last page also makes the
            // next tap finish.
            if (pager.currentItem < pages.size - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                megApplication.isWalkthroughComplete = true
                finish()
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                btnNext.setText(if (position == pages.size - 1) R.string.done else R.string.next)
            }
        })
    }
}
