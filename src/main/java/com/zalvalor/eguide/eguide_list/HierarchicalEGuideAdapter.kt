/*
 * Feeds a ListView with e-guides, optionally grouped under institution group header rows, and
 * filters them by text. The constructor sorts e-guides into a name-ordered map of groups and
 * flattens it into rows, each group row followed by its e-guides. It also keeps a fixed copy of
 * those rows. getView and the view-type methods read the current row list, which only the Filter
 * replaces. Each search therefore starts again from the full copy rather than from the last
 * result.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.InstitutionGroup
import java.util.TreeMap

class HierarchicalEGuideAdapter(val context: Context,
                                eGuides: List<EGuide>,
                                val eGuideSlugs: Set<String>,
                                grouping: Boolean = true
) : BaseAdapter(), Filterable {
    // Ungrouped e-guides are kept under the null key, which sorts before every group
    private val hierarchy: MutableMap<InstitutionGroup?, MutableCollection<EGuide>> = TreeMap({ lhs, rhs ->
        if (lhs == null || rhs == null)
        // If both keys are null they are equal; a null left key gives -1 and a null right key
        // gives 1, so ungrouped e-guides share one entry. Non-null groups compare only by name, so
        // two groups with the same name also share one entry.
        if (lhs == null) (if (rhs == null) 0 else -1) else 1
        else lhs.name.compareTo(rhs.name)
    })
    /**
     * These are the rows currently shown. An e-guide listed in several groups appears once under
     * each of them, so this list can hold the same e-guide more than once.
     */
    private val flatHierarchy = ArrayList<BaseModel>(eGuides.size)
    /**
     * This snapshot of every row is taken at the end of init, and filtering reads only this, never
     * the shown list.
     */
    private val flatHierarchyAll: Array<BaseModel>

    private val VIEW_TYPE_GROUP = 0
    private val VIEW_TYPE_EGUIDE = 1
    private val NUM_VIEW_TYPES = 2

    init {
        val newEGuideList = { ArrayList<EGuide>() }

        if (grouping) {
            eGuides.forEach { eGuide ->
                val groups = eGuide.institution.groups
                if (groups.isEmpty()) {
                    hierarchy.getOrPut(null) { newEGuideList() }.add(eGuide)
                } else {
                    groups.forEach { group ->
                        hierarchy.getOrPut(group) { newEGuideList() }.add(eGuide)
                    }
                }
            }
            // Example: A has no groups, B is in G2 and G1, and C is in G1, which gives the rows A,
            // G1, B, C, G2, B. A has no header because the null key adds no group row.
            hierarchy.forEach { (key, value) ->
                if (key != null) {
                    flatHierarchy.add(key)
                }
                flatHierarchy.addAll(value)
            }
        } else {
            flatHierarchy.addAll(eGuides)
        }

        flatHierarchyAll = flatHierarchy.toTypedArray()
    }

    @DrawableRes
    fun getAccessIcon(eGuide: EGuide): Int = when {
        eGuide.loginRequired -> if (eGuide.slug in eGuideSlugs) R.drawable.ic_unlocked else R.drawable.ic_locked
        else -> 0
    }

    override fun getItemViewType(position: Int): Int = when {
        getItem(position) is EGuide -> VIEW_TYPE_EGUIDE
        getItem(position) is InstitutionGroup -> VIEW_TYPE_GROUP
        else -> throw IllegalArgumentException()
    }
    override fun getViewTypeCount(): Int = NUM_VIEW_TYPES

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // ListView hands back a convertView only for a row of the same view type, so a reused view
        // already has the right layout for this row.
        val view: View = (convertView ?: run {
            val inflater = LayoutInflater.from(context)
            val layout = when (getItemViewType(position)) {
                VIEW_TYPE_EGUIDE -> R.layout.item_eguide
                VIEW_TYPE_GROUP -> R.layout.item_header
                else -> throw IllegalArgumentException()
            }
            inflater.inflate(layout, parent, false)
        })

        val text = view.findViewById<TextView>(R.id.text)
        val item = getItem(position)
        when (item) {
            is EGuide -> {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, getAccessIcon(item), 0)
                text.text = item.name
                // Public e-guides use the primary text colour and the rest use tertiary. The
                // colour and icon are set on every bind because the view may be recycled from
                // another e-guide.
                text.setTextColor(when {
                    item.publicApp -> ResourcesCompat.getColor(
                        context.resources,
                        android.R.color.primary_text_light,
                        context.theme
                    )
                    else -> ResourcesCompat.getColor(
                        context.resources,
                        android.R.color.tertiary_text_light,
                        context.theme
                    )
                })
            }

            is InstitutionGroup -> {
                text.text = item.name
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_institution, 0, 0, 0)
            }
        }

        return view
    }


    override fun getItem(position: Int): Any = flatHierarchy[position]

    override fun getCount(): Int = flatHierarchy.size

    /**
     * IDs come from the model, so an e-guide shown under two groups gives two rows with the same
     * id.
     */
    override fun getItemId(position: Int): Long = flatHierarchy[position].id.toLong()

    override fun getFilter(): Filter {
        return object: Filter() {
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val result = FilterResults()
                if (constraint == null || constraint.isBlank()) {
                    result.values = flatHierarchyAll.toList()
                    result.count = flatHierarchyAll.size
                    return result
                }

                val resultValues = ArrayList<BaseModel>()
                flatHierarchyAll.forEach {
                    if (matches(it, constraint)) {
                        resultValues.add(it)
                    }
                }
                result.values = resultValues
                result.count = resultValues.size

                return result
            }

            fun matches(baseModel: BaseModel, filter: CharSequence): Boolean {
                when (baseModel) {
                    is EGuide -> {
                        return (
                            baseModel.name.contains(filter, true) ||
                            baseModel.keywords?.contains(filter, true) == true ||
                            baseModel.institution.name.contains(filter, true) ||
                            baseModel.institution.groups.any { it.name.contains(filter, true) }
                        )
                    }
                    is InstitutionGroup -> {
                        // A group row stays only if at least one of its e-guides matches. Its
                        // e-guides are kept or dropped on their own by the same test, so the group
                        // heads only its matching members. The non-null assertion holds because
                        // init creates a map entry for every group row.
                        return hierarchy[baseModel]!!.any { matches(it, filter) }
                    }
                }

                return false
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                @Suppress("UNCHECKED_CAST")
                val rows: List<BaseModel> = (results.values as List<BaseModel>)
                // This runs on the UI thread after the background filtering, so the shown rows are
                // swapped where the ListView reads them. Invalidating then redraws the list from
                // the new rows.
                flatHierarchy.clear()
                flatHierarchy.addAll(rows)
                notifyDataSetInvalidated()
            }
        }
    }
}
