/*
 * Supplies a spinner with one row per Sector, showing each sector's name in the spinner_item
 * layout. Rows are inflated once and then recycled. The first getView call for a row stores an
 * ItemRowHolder in the view's tag, and later calls reuse it to skip the findViewById lookup.
 */
package tj.agroinform.distanceconsultation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Sector

class SectorSpinnerAdapter(val context: Context, var listItemsTxt: List<Sector>) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return listItemsTxt.size
    }

    override fun getItem(position: Int): Sector? {
        return listItemsTxt[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * A recycled convertView must carry the ItemRowHolder that an earlier call put in its tag,
     * because the tag is cast without a check.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ItemRowHolder
        if (convertView == null) {
            view = mInflater.inflate(R.layout.spinner_item, parent, false)
            holder = ItemRowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ItemRowHolder
        }
        holder.label.text = listItemsTxt[position].name
        return view
    }

    private class ItemRowHolder(row: View?) {
        val label: TextView = row?.findViewById(R.id.txtDropDownLabel) as TextView
    }
}
