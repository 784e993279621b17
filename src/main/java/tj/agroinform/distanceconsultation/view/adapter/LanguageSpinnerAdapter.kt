/*
 * Feeds Language names into an AdapterView through a single item layout. A new row is inflated
 * only when convertView is null, and its ItemRowHolder is stored as the view's tag. A recycled row
 * gets its holder back from that tag, so findViewById runs only once per created row. Through
 * BaseAdapter's default getDropDownView, the dropdown uses this same getView.
 */
package tj.agroinform.distanceconsultation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Language

class LanguageSpinnerAdapter(
    val context: Context,
    var listItemsTxt: List<Language>
) :
    BaseAdapter() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: ItemRowHolder
        if (convertView == null) {
            view = mInflater.inflate(R.layout.spinner_item, parent, false)
            vh = ItemRowHolder(view)
            // The later cast in the else branch depends on this tag being an ItemRowHolder.
            view?.tag = vh
        } else {
            view = convertView
            vh = view.tag as ItemRowHolder
        }
        vh.label.text = listItemsTxt.get(position).name

        return view
    }

    override fun getItem(position: Int): Language? {
        return listItemsTxt.get(position)
    }

    override fun getCount(): Int {
        return listItemsTxt.size
    }

    override fun getItemId(position: Int): Long {
        // Returns 0 for every position, so ids don't identify items.
        return 0
    }

    private class ItemRowHolder(row: View?) {
        val label: TextView = row?.findViewById<TextView>(R.id.txtDropDownLabel) as TextView
    }
}
