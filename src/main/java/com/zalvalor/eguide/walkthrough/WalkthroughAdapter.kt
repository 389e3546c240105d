/*
 * Supplies a pager with one inflated view per Page, in list order. instantiateItem fills the view
 * from its Page, attaches it to the container and returns that same view as the page's key.
 * destroyItem detaches it, and isViewFromObject matches by identity, so these three methods must
 * keep treating the view itself as the key.
 */
package com.zalvalor.eguide.walkthrough

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalvalor.eguide.R

class WalkthroughAdapter(val context: Context, val pages: List<Page>) : PagerAdapter() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence? = pages[position].heading

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        // attachToRoot is false because the view is added to the container explicitly below.
        val view = inflater.inflate(R.layout.page_walkthrough, container, false)

        view.findViewById<ImageView>(R.id.imgImage).setImageDrawable(page.image)
        view.findViewById<TextView>(R.id.tvHeading).text = page.heading
        view.findViewById<TextView>(R.id.tvText).text = page.text

        view.tag = page
        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = `object` === view
}
