/*
 * Supplies a spinner with Subcategory rows from the spinner_category_item layout, showing each
 * name and, when known, its company count. Rows are recycled through an ItemRowHolder kept in each
 * row's tag, so both text views are looked up only once per inflated row.
 */
package tj.agroinform.distanceconsultation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Subcategory

class SubcategorySpinnerAdapter(val context: Context, var subcategoryList: List<Subcategory>) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return subcategoryList.size
    }

    override fun getItem(position: Int): Subcategory? {
        return subcategoryList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ItemRowHolder
        if (convertView == null) {
            view = mInflater.inflate(R.layout.spinner_category_item, parent, false)
            holder = ItemRowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ItemRowHolder
        }
        holder.label.text = subcategoryList[position].name
        // The quantity is cleared when companyQuant is null. Otherwise a recycled row would keep
        // the count of the subcategory it showed before: a row reused from one showing 12 would
        // still read 12.
        if (subcategoryList[position].companyQuant != null) {
            holder.quantity.text = subcategoryList[position].companyQuant.toString()
        } else {
            holder.quantity.text = ""
        }
        return view
    }

    private class ItemRowHolder(row: View?) {
        val label: TextView = row?.findViewById(R.id.txtDropDownLabel) as TextView
        val quantity: TextView = row?.findViewById(R.id.spinner_quantity) as TextView
    }
}
