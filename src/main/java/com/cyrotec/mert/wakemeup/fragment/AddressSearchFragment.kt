/*
 * Shows search results or past searches in a RecyclerView and forwards the chosen entry to the
 * host activity. The adapter is built in onCreate and attached in onCreateView. It is then filled
 * from the search history stored as JSON in the default shared preferences, and later results
 * arrive through updateRecyclerView. A click in the adapter comes back through
 * onRecyclerViewClicked and goes on to the host's OnLocationPickListener, which the host must
 * implement or attach fails.
 */
package com.cyrotec.mert.wakemeup.fragment

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.adapter.SearchHistoryAdapter
import com.cyrotec.mert.wakemeup.model.LocationList
import com.cyrotec.mert.wakemeup.model.SearchLocation
import com.cyrotec.mert.wakemeup.utils.Constants
import com.google.gson.Gson

class AddressSearchFragment : Fragment(), SearchHistoryAdapter.OnRecyclerViewClickListener {
    private var mListener: OnLocationPickListener? = null
    private lateinit var mSearchHistoryAdapter : SearchHistoryAdapter

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnLocationPickListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnLocationPickListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here rather than in onCreateView, so the adapter and its data outlast a rebuilt
        // view. updateRecyclerView must not run before this, because the lateinit field would
        // still be unset.
        mSearchHistoryAdapter = SearchHistoryAdapter(activity, this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_address_search, container, false)
        val searchHistoryRecyclerView = view.findViewById<RecyclerView>(R.id.rvSearchHistory)
        searchHistoryRecyclerView.adapter = mSearchHistoryAdapter
        searchHistoryRecyclerView.layoutManager = LinearLayoutManager(activity)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // The history is stored as a serialized LocationList. If nothing readable is stored, the
        // result is null and the adapter keeps its initial content.
        val historyPref = Gson().fromJson(sharedPreferences.getString(Constants.SEARCH_HISTORY_KEY, ""),
                                                LocationList::class.java)
        if (historyPref != null) {
            updateRecyclerView(historyPref.mList, SearchHistoryAdapter.RecyclerViewType.TYPE_HISTORY)
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onRecyclerViewClicked(pickedLocation: SearchLocation) {
        // After detach the listener is null and the pick is dropped.
        mListener?.onSearchLocationPicked(pickedLocation)
    }

    fun updateRecyclerView(dataset: List<SearchLocation>, recyclerViewType: Int) {
        mSearchHistoryAdapter.updateDataSet(dataset, recyclerViewType)
    }

    interface OnLocationPickListener {
        fun onSearchLocationPicked(searchLocation: SearchLocation)
    }


    companion object {
        fun newInstance(): AddressSearchFragment = AddressSearchFragment()
    }
}
