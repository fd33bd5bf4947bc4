/*
 * Shows the address of a map marker with a progress bar and a set button, and reports a button
 * press to the host activity. The host must implement OnLocationSetListener, which is checked on
 * attach. The views are bound in onCreateView, so setMarkerAddress works only after the view
 * exists. The listener reference is cleared on detach.
 */
package com.cyrotec.mert.wakemeup.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.cyrotec.mert.wakemeup.R

class AddressDisplayerFragment : Fragment() {
    private var mListener: OnLocationSetListener? = null
    private lateinit var pbAddressDisplayer: ProgressBar
    private lateinit var tvMarkerAddress: TextView
    private lateinit var btnSet: Button

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Attaching to a host that lacks the interface fails at once, not at the first click.
        if (context is OnLocationSetListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnLocationSetListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_address_displayer, container,
                false)
        pbAddressDisplayer = view.findViewById(R.id.pbAddressDisplayer)
        tvMarkerAddress = view.findViewById(R.id.tvMarkerAddress)
        btnSet = view.findViewById(R.id.btnSet)
        // After detach the listener is null, so a click then does nothing.
        btnSet.setOnClickListener { mListener?.setDestination() }

        return view
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Changes only the progress bar visibility (a View visibility constant) and the button label,
     * and leaves the address text as it was.
     */
    fun setMarkerAddress(buttonText: String, pbVisibility: Int) {
        pbAddressDisplayer.visibility = pbVisibility
        btnSet.text = buttonText
    }

    /**
     * Sets the address text first, then hands the button and progress bar to the shorter overload.
     */
    fun setMarkerAddress(addressOutput: String, buttonText: String, pbVisibility: Int) {
        tvMarkerAddress.text = addressOutput
        setMarkerAddress(buttonText, pbVisibility)
    }

    interface OnLocationSetListener {
        fun setDestination()
    }

    companion object {
        fun newInstance(): AddressDisplayerFragment = AddressDisplayerFragment()
    }
}
