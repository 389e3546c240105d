/*
 * Binds an array of Section objects to views in the home screen grid. The item layout is chosen
 * once, at construction, from the icon style and is used for every item. getView inflates a new
 * item view or reuses a recycled one, looking up its child views through a ViewHolder stored in
 * the view's tag. It then sets the section name, applies the section color in a way that suits the
 * chosen layout, and loads the section's network icon with an optional tint.
 */
package com.zalvalor.eguide.home

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.annotation.LayoutRes
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.utils.EGuideImageLoader
import com.zalvalor.eguide.utils.parseColor

/**
 * Adapter for grid of section buttons on the home screen. Picks the view layout
 * used for each button based on the given icon style.
 */
class SectionGridAdapter(
        context: Context,
        sections: Array<Section>,
        val imageLoader: EGuideImageLoader,
        iconStyle: String
) : ArrayAdapter<Section>(context, R.layout.grid_item_section_default, R.id.text, sections) {
    /**
     * The icon size in pixels is passed to setNetworkImage as the target size of each icon.
     */
    val iconSize: Int
    /**
     * The layout is fixed for the adapter's lifetime, so all items share it and any recycled view
     * always matches.
     */
    @LayoutRes val layout: Int

    init {
        iconSize = context.resources.getDimensionPixelSize(R.dimen.section_icon_size)

        // Any icon style other than square or tile falls back to the default layout.
        layout = when(iconStyle) {
            EGuideContent.ICON_SHAPE_SQUARE -> R.layout.grid_item_section_square
            EGuideContent.ICON_SHAPE_TILE -> R.layout.grid_item_section_tile
            else -> R.layout.grid_item_section_default
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            // New view being returned, build an instance and store in tag
            view = LayoutInflater.from(context).inflate(layout, parent, false)
            val textView = view.findViewById<TextView>(R.id.text)
            val iconView = view.findViewById<ImageView>(R.id.icon)
            // The icon and background views are nullable in the holder because findViewById
            // returns null when the chosen layout has no view with that id.
            val backgroundView = view.findViewById<View>(R.id.background)

            holder = ViewHolder(textView, iconView, backgroundView)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val section = getItem(position)

        // The color is null when the section has none, and then the whole color block below is
        // skipped.
        val bgColor = section.color?.parseColor()
        var iconTintColor = bgColor

        holder.textView.text = section.name

        bgColor?.let { bgColor ->
            when (layout) {
                R.layout.grid_item_section_square -> {
                    // mutate() gives this item its own drawable state. Without it, setColor could
                    // change the shared square background of other items loaded from the same
                    // resource.
                    val background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_icon_square, context.theme)!!.mutate() as GradientDrawable
                    background.setColor(bgColor)
                    holder.backgroundView?.let { bgView -> bgView.background = background }
                }
                R.layout.grid_item_section_tile -> {
                    holder.backgroundView?.let { bgView -> bgView.setBackgroundColor(bgColor) }
                }
                else -> {
                    // In the default layout, the section color is applied to the text instead of a
                    // background.
                    holder.textView.setTextColor(bgColor)
                }
            }
        }

        // A reused view may still show the icon of the section it was last bound to.
        holder.iconView?.setImageDrawable(null)
        section.getIconUrl()?.let { iconUrl ->
            val url = iconUrl.prependBaseUrl()

            // When prependBaseUrl yields null, no image is requested, and the icon view stays
            // cleared.
            url?.let { url ->
                if (section.icon == null || !section.icon.isTintable()) {
                    iconTintColor = null
                } else {
                    iconTintColor = iconTintColor ?: ResourcesCompat.getColor(context.resources, R.color.defaultSectionColor, context.theme)
                }
                holder.iconView?.let { iconView ->
                    iconView.setNetworkImage(imageLoader, url, null, iconSize, 0, ImageView.ScaleType.FIT_CENTER, iconTintColor)
                }
            }
        }

        return view
    }

    /**
     * Caches the child lookups for each inflated view so that recycled views skip findViewById.
     */
    private data class ViewHolder(
            val textView: TextView,
            val iconView: ImageView?,
            val backgroundView: View?
    )

}
