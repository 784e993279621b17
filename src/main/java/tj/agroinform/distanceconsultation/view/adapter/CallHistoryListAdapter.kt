/*
 * Shows call-history entries in a RecyclerView, one row per entry. Each row has the company name,
 * start time and duration, call type with amount, and a logo read from the app's files directory.
 * setCallHistory stores a full list and displays it, while updateCompanyList and emptyCompanyList
 * change only the displayed list, leaving the full one for callers to restore from. Row clicks
 * reach the host through OnCompanyListener with the row's adapter position.
 */
package tj.agroinform.distanceconsultation.view.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.CallHistory

class CallHistoryListAdapter(context: Context, onCompanyListener: OnCompanyListener) : RecyclerView.Adapter<CallHistoryListAdapter.CompanyViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Drives getItemCount and binding, and it may differ from mOriginalCallHistories after
     * updateCompanyList.
     */
    var mCallHistories: List<CallHistory> = emptyList()
    var mOriginalCallHistories: List<CallHistory> = emptyList()
    private var mOnCompanyListener: OnCompanyListener? = onCompanyListener
    /**
     * Computed once here; if filesDir were null, this would be null and the paths built below
     * would start with the text "null".
     */
    private var mCompanyLogoFilePath: String? = context.applicationContext?.filesDir?.absolutePath

    class CompanyViewHolder(itemView: View, onCompanyListener: OnCompanyListener): RecyclerView.ViewHolder(itemView) {
        val companyItemName: TextView = itemView.findViewById(R.id.company_title)
        val companyImage: AppCompatImageView = itemView.findViewById(R.id.company_image)
        val info1: TextView = itemView.findViewById(R.id.info1)
        val info2: TextView = itemView.findViewById(R.id.info2)
        val linearLayout: LinearLayout = itemView.findViewById(R.id.company_parent_layout)
        private var onCompanyListener: OnCompanyListener = onCompanyListener

        init {
            // Name, logo and the whole row report the same click. adapterPosition can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed or not yet laid out.
            linearLayout.setOnClickListener { this.onCompanyListener.onCompanyInfoClick(adapterPosition) }
            companyImage.setOnClickListener { this.onCompanyListener.onCompanyInfoClick(adapterPosition) }
            companyItemName.setOnClickListener { this.onCompanyListener.onCompanyInfoClick(adapterPosition) }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {
        val itemView= mInflater.inflate(R.layout.recyclerview_call_history, parent, false)
        if (mOnCompanyListener != null) {
            return CompanyViewHolder(itemView, mOnCompanyListener!!)
        } else {
            throw NullPointerException()
        }
    }

    override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {
        val callHistory = mCallHistories[position]
        holder.companyItemName.text = callHistory.companyName
        holder.info1.text = callHistory.startDateTime + " - " + callHistory.duration + " мин. "
        when {
            // Only type 1 counts as audio; null or any other value, e.g. 2, is shown as a video
            // call.
            callHistory.type == null || callHistory.type != 1 -> {
                holder.info2.text = "Видео звонок - " + callHistory.amount + "$"
            }
            else -> {
                holder.info2.text = "Аудио звонок - " + callHistory.amount + "$"
            }
        }
        // Falls back to company-logo.png when companyLogo is null or blank; otherwise "x.png"
        // gives <filesDir>/x.png. decodeFile returns null for a missing or unreadable file, which
        // clears the image, so a recycled row keeps no old logo.
        var fullLogoFilePath = mCompanyLogoFilePath + "/company-logo.png"
        if (!callHistory.companyLogo.isNullOrBlank()) {
            fullLogoFilePath = mCompanyLogoFilePath + "/" + callHistory.companyLogo
        }
        val bitmap = BitmapFactory.decodeFile(fullLogoFilePath)
        holder.companyImage.setImageBitmap(bitmap)
    }

    internal fun setCallHistory(callHistories: List<CallHistory>) {
        mOriginalCallHistories = callHistories
        mCallHistories = callHistories
        notifyDataSetChanged()
    }

    fun updateCompanyList(callHistories: List<CallHistory>) {
        mCallHistories = callHistories
        notifyDataSetChanged()
    }

    fun emptyCompanyList() {
        mCallHistories = emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mCallHistories.size
    }

    interface OnCompanyListener {
        fun onCompanyInfoClick(position: Int)
    }

}
