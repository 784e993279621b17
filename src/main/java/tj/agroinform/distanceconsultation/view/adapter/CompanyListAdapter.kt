/*
 * Shows a list of Company records as RecyclerView rows, each with a name, category text, rating
 * and a logo decoded from the app's files directory, and passes taps on a row's views to three
 * listener interfaces by adapter position. setCompanies stores one list as both the shown list and
 * the original list. updateCompanyList and emptyCompanyList change only the shown list, so a
 * caller can narrow the display and later restore it from mOriginalCompanies. Every list change
 * ends with notifyDataSetChanged, so all rows are bound again through onBindViewHolder.
 */
package tj.agroinform.distanceconsultation.view.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.utils.Helper

class CompanyListAdapter(
    context: Context,
    private val mOnCompanyListener: OnCompanyListener,
    private val mOnAudioCallListener: OnAudioCallListener,
    private val mOnVideoCallListener: OnVideoCallListener
) :
    RecyclerView.Adapter<CompanyListAdapter.CompanyViewHolder>() {
    private val mInflater: LayoutInflater
    /**
     * The list that is actually displayed: getItemCount and onBindViewHolder read only this one,
     * so positions sent to the listeners index into it.
     */
    var mCompanies: List<Company> = listOf()

    /**
     * Left unchanged by updateCompanyList and emptyCompanyList; only setCompanies replaces it.
     */
    var mOriginalCompanies: List<Company> = listOf()

    private val mCompanyLogoFilePath: String?

    init {
        mInflater = LayoutInflater.from(context)
        // Logo file names from Company.logo are treated as paths relative to this directory.
        mCompanyLogoFilePath = context.applicationContext?.filesDir?.absolutePath
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {
        val itemView: View =
            mInflater.inflate(R.layout.recyclerview_nav_bottom_first_item, parent, false)
        return CompanyViewHolder(
            itemView,
            mOnCompanyListener,
            mOnAudioCallListener,
            mOnVideoCallListener
        )
    }

    override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {
        val currentCompany: Company = mCompanies[position]
        holder.companyItemName.text = currentCompany.name
        // The string form of categoryNameList is passed through Helper.removeDuplicates, and the
        // result is shown as returned.
        holder.companyCategory.text = Helper.removeDuplicates("${currentCompany.categoryNameList}")
        // A missing rating shows as zero stars.
        holder.companyRate.rating = currentCompany.rating ?: 0f
        // Shared state is read at each bind: the rating bar is hidden while this sector id equals
        // 1.
        if (Helper.mCurrentCompanySectorId == 1) {
            holder.companyRate.visibility = View.GONE
        }

        var currentCompanyLogo: String? = currentCompany.logo
        // Falls back to the default logo when the company has none
        var logoFilePath = mCompanyLogoFilePath + "/" + "company-logo.png"
        // A null logo keeps the default path, and so does a blank one. For example, a logo of ""
        // or "  " gives <filesDir>/company-logo.png, while "a.png" gives <filesDir>/a.png.
        currentCompanyLogo?.let {
            if (it.isNotBlank()) {
                logoFilePath = mCompanyLogoFilePath + "/" + currentCompanyLogo
            } else {
                logoFilePath = mCompanyLogoFilePath + "/" + "company-logo.png"
            }
        }

        // The file is decoded on every bind. decodeFile returns null when the file is missing or
        // can't be decoded, which leaves the image view empty.
        val bitmap = BitmapFactory.decodeFile(logoFilePath)
        holder.companyImage.setImageBitmap(bitmap)
    }

    /**
     * Replaces both the shown list and the original list, so use it for a fresh data set.
     */
    internal fun setCompanies(companies: List<Company>) {
        mCompanies = companies
        mOriginalCompanies = companies
        notifyDataSetChanged()
    }

    /**
     * Changes only the shown list, for example to a subset, and keeps mOriginalCompanies so the
     * full list can be restored later.
     */
    fun updateCompanyList(companies: List<Company>) {
        mCompanies = companies
        notifyDataSetChanged()
    }

    /**
     * Clears the display but keeps mOriginalCompanies intact.
     */
    fun emptyCompanyList() {
        mCompanies = emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mCompanies.size
    }

    // Holds the views of one company item and forwards clicks to the listeners
    class CompanyViewHolder(
        itemView: View,
        onCompanyListener: OnCompanyListener,
        onAudioCallListener: OnAudioCallListener,
        onVideoCallListener: OnVideoCallListener
    ) :
        RecyclerView.ViewHolder(itemView) {
        val companyItemName: TextView = itemView.findViewById(R.id.company_title)
        val companyCategory: TextView = itemView.findViewById(R.id.company_category)
        val companyImage: AppCompatImageView = itemView.findViewById(R.id.company_image)
        val companyRate: RatingBar = itemView.findViewById(R.id.company_rating)
        val callButton: ImageView = itemView.findViewById(R.id.callButton)
        val videoCallButton: ImageView = itemView.findViewById(R.id.videoCallButton)

        private var onCompanyListener: OnCompanyListener = onCompanyListener
        private var onAudioCallListener: OnAudioCallListener = onAudioCallListener
        private var onVideoCallListener: OnVideoCallListener = onVideoCallListener

        init {
            // adapterPosition is read when the click happens, so it gives the row's current place.
            // It is RecyclerView.NO_POSITION (-1) if the row is not bound at that moment.
            companyImage.setOnClickListener { this.onCompanyListener.onCompanyClick(adapterPosition) }
            companyItemName.setOnClickListener { this.onCompanyListener.onCompanyClick(adapterPosition) }
            companyCategory.setOnClickListener { this.onCompanyListener.onCompanyClick(adapterPosition) }
            callButton.setOnClickListener {
                this.onAudioCallListener.onAudioClick(adapterPosition)
            }
            videoCallButton.setOnClickListener {
                this.onVideoCallListener.onVideoClick(adapterPosition)
            }
        }
    }

    interface OnCompanyListener {
        fun onCompanyClick(position: Int)
    }

    interface OnAudioCallListener {
        fun onAudioClick(position: Int)
    }

    interface OnVideoCallListener {
        fun onVideoClick(position: Int)
    }
}
