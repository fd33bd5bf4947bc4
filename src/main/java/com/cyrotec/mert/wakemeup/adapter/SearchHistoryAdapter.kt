/*
 * Feeds a RecyclerView with a header row followed by one row per SearchLocation, shown either as
 * search history or as search results. Position 0 is always the header, and position p shows
 * mSearchList[p - 1], so the header appears even when the list is empty. updateDataSet replaces
 * the list and the mode together and redraws everything. The mode picks the header text and
 * whether the history icon is shown. A tap on an item row passes its SearchLocation to the
 * OnRecyclerViewClickListener.
 */
package com.cyrotec.mert.wakemeup.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.model.SearchLocation

class SearchHistoryAdapter(private val mContext: Context, private val mOnRecyclerViewClickListener: OnRecyclerViewClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Returned by getItemViewType and tested in onCreateViewHolder to choose which layout to
     * inflate.
     */
    object ViewType {
        val VIEW_HISTORY_HEADER = 0
        val VIEW_HISTORY_ITEM = 1
    }

    /**
     * Modes passed to updateDataSet. With any other value, onBindViewHolder binds nothing.
     */
    object RecyclerViewType {
        val TYPE_HISTORY = 0
        val TYPE_SEARCH = 1
    }

    interface OnRecyclerViewClickListener {
        fun onRecyclerViewClicked(pickedLocation: SearchLocation)
    }

    /**
     * Starts empty, so only the header shows until updateDataSet is called.
     */
    private var mSearchList: List<SearchLocation> = emptyList()
    private var mRecyclerViewType: Int = RecyclerViewType.TYPE_HISTORY

    class ViewHolderItem(v: View) : RecyclerView.ViewHolder(v) {

        val mIvHistoryIcon: ImageView = v.findViewById(R.id.ivHistoryIcon)
        val mTvPrimaryAddress: TextView = v.findViewById(R.id.tvPrimaryAddress)
        val mTvSecondaryText: TextView = v.findViewById(R.id.tvSecondaryText)

    }

    class ViewHolderHeader(v: View) : RecyclerView.ViewHolder(v) {

        val mTvHeaderAddressHistory: TextView = v.findViewById(R.id.tvHeaderAddressHistory)
    }

    override fun getItemCount(): Int {
        // The extra row is the header. For example, 3 locations give 4 rows, and positions 1 to 3
        // map to list indices 0 to 2.
        return mSearchList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ViewType.VIEW_HISTORY_HEADER else ViewType.VIEW_HISTORY_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        // Both branches set the icon visibility explicitly because holders are reused across
        // modes.
        when (mRecyclerViewType) {

            RecyclerViewType.TYPE_HISTORY -> {
                when (holder) {
                    is ViewHolderItem -> {
                        holder.mTvPrimaryAddress.text = mSearchList[position - 1].primaryAddress
                        holder.mTvSecondaryText.text = mSearchList[position - 1].secondaryText
                        // A holder recycled from search mode has its icon hidden.
                        holder.mIvHistoryIcon.visibility = View.VISIBLE
                    }
                    is ViewHolderHeader -> holder.mTvHeaderAddressHistory.text = mContext.getString(R.string.search_history)
                }
            }


            RecyclerViewType.TYPE_SEARCH -> {
                when (holder) {
                    is ViewHolderItem -> {
                        holder.mTvPrimaryAddress.text = mSearchList[position - 1].primaryAddress
                        holder.mTvSecondaryText.text = mSearchList[position - 1].secondaryText
                        // INVISIBLE rather than GONE keeps the icon's space, so the text lines up
                        // with history rows.
                        holder.mIvHistoryIcon.visibility = View.INVISIBLE
                    }
                    is ViewHolderHeader -> holder.mTvHeaderAddressHistory.text = mContext.getString(R.string.search_results)
                }
            }

        }

    }

    /**
     * The parent is asserted non-null. The click listener is attached once, when an item holder is
     * created, rather than on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent!!.context)

        return if (viewType == ViewType.VIEW_HISTORY_HEADER) {
            val view = inflater.inflate(R.layout.recyclerview_header_address_history, parent, false)
            ViewHolderHeader(view)
        } else {
            val view = inflater.inflate(R.layout.recyclerview_item_address_history, parent, false)

            val viewHolderItem = ViewHolderItem(view)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View?) {

                    // adapterPosition is read at click time, so it matches the data bound now. It
                    // is NO_POSITION after a data set change until the next layout, and then the
                    // tap is dropped. Subtract 1 to skip the header.
                    val position = viewHolderItem.adapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    val searchLocation = mSearchList[position - 1]
                    mOnRecyclerViewClickListener.onRecyclerViewClicked(searchLocation)

                }

            })

            viewHolderItem
        }

    }

    /**
     * The list is kept as given, not copied. notifyDataSetChanged rebinds every row, including the
     * header, whose text depends on the mode.
     */
    fun updateDataSet(dataset: List<SearchLocation>, recyclerViewType: Int) {
        mSearchList = dataset
        mRecyclerViewType = recyclerViewType
        notifyDataSetChanged()
    }
}
