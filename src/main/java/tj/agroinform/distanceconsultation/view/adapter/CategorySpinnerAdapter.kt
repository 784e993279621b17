package tj.agroinform.distanceconsultation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Category

class CategorySpinnerAdapter(val context: Context, var categoryList:List<Category>) : BaseAdapter() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return categoryList.count()
    }

    override fun getItem(position: Int): Category? {
        return categoryList[position] //returns list item at the specified position
    }

    /**
     * Every item reports id 0, so ids cannot tell categories apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // inflate the row layout unless a recycled view is available
        var row = convertView
        val holder: ItemRowHolder
        if (row == null) {
            row = mInflater.inflate(R.layout.spinner_category_item, parent, false)

            // view holder for the row items
            holder = ItemRowHolder(row)
            // The holder is stored in the tag so a recycled convertView can be cast back without
            // repeating the findViewById lookups.
            row.tag = holder
        } else {
            holder = row.tag as ItemRowHolder
        }

        holder.label.text = categoryList[position].name
        // The quantity text is written only when companyQuant is non-null. Otherwise it is cleared,
        // so a recycled row shows no count of another category.
        if (categoryList[position].companyQuant != null) {
            holder.quantity.text = categoryList[position].companyQuant.toString()
        } else {
            holder.quantity.text = ""
        }

        return row!!
    }

    private class ItemRowHolder(row: View?) {
        val label: TextView
        val quantity: TextView

        init {
            // The casts throw if the layout lacks either view.
            label = row?.findViewById<TextView>(R.id.txtDropDownLabel) as TextView
            quantity = row?.findViewById<TextView>(R.id.spinner_quantity) as TextView
        }
    }

}
