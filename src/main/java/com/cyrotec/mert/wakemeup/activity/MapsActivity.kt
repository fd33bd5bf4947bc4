/*
 * Runs the map screen where the user picks a destination, either by long-pressing the map or by
 * choosing a place search result, then saves it and starts ProximityService. One integer state
 * field, which holds one of the four companion constants, gates map taps, back presses,
 * bottom-sheet drags and asynchronous replies, and each change of state also swaps or moves the
 * bottom-sheet fragment. Location access runs in a fixed order: the permission request, then the
 * settings check, then fused location updates that the callback removes after its first result.
 * The saved destination is stored as JSON in the default shared preferences and is read back in
 * onMapReady and onResume. The state, the picked location and the sheet's peek height survive
 * recreation through the instance-state bundle.
 */
package com.cyrotec.mert.wakemeup.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.preference.PreferenceManager
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.text.method.KeyListener
import android.text.method.MovementMethod
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.adapter.SearchHistoryAdapter
import com.cyrotec.mert.wakemeup.fragment.AddressDisplayerFragment
import com.cyrotec.mert.wakemeup.fragment.AddressSearchFragment
import com.cyrotec.mert.wakemeup.model.LocationList
import com.cyrotec.mert.wakemeup.model.PickedLocation
import com.cyrotec.mert.wakemeup.model.SearchLocation
import com.cyrotec.mert.wakemeup.module.MapsModule
import com.cyrotec.mert.wakemeup.service.FetchAddressIntentService
import com.cyrotec.mert.wakemeup.service.ProximityService
import com.cyrotec.mert.wakemeup.utils.Constants
import com.cyrotec.mert.wakemeup.utils.Utils
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_maps.*

class MapsActivity : AppCompatActivity(), OnMapReadyCallback,
        AddressDisplayerFragment.OnLocationSetListener,
        AddressSearchFragment.OnLocationPickListener {

    // The states are plain Ints (0 to 3), not an enum, so any Int read back from a bundle is
    // accepted; a value outside the four falls to the else branch of onBackPressed and matches no
    // branch of the when in onMapReady.
    companion object MapsActivityState {
        val LOCATION_SELECTED = 0
        val LOCATION_SET = 1
        val MAP_DISPLAY = 2
        val PANEL_SHOWN = 3
    }

    // buildSearchBounds adds this number directly to latitude and longitude, so the search box
    // reaches 5 degrees out from the current position in each direction.
    private val DISTANCE_THRESHOLD = 5
    // These three keys are written by onSaveInstanceState and read by onRestoreInstanceState; the
    // two methods must use the same key for each value.
    private val ACTIVITY_STATE = "activityState"
    private val SELECTED_LOCATION_KEY = "markerPosition"
    private val PEEK_HEIGHT_KEY = "peekHeight"
    // Starts as MAP_DISPLAY. It is changed by the panel methods, map clicks, setDestination,
    // onMapReady, onResume, onBackPressed and the restore from the bundle.
    internal var mActivityState = MAP_DISPLAY
    private lateinit var mMapsModule: MapsModule
    // Holds the current pick or the saved destination. It is set by a long-press, a search pick,
    // the saved preference or the bundle, and it is not cleared when a pick is dismissed.
    private var mSelectedLocation: PickedLocation? = null
    // Holds the sheet's normal peek height while the search panel replaces it with the full
    // container height; closeSearchPanel writes it back.
    private var mPeekHeight = 0
    // Set when the user refuses the location settings, so the resume that follows doesn't ask again.
    private var mResolutionRefused = false

    // Receives reverse-geocoding replies from FetchAddressIntentService. It is built in onCreate
    // with a Handler on the main thread, so its replies run on that thread.
    private lateinit var mResultReceiver: AddressResultReceiver
    private lateinit var mBottomSheetBehaviour: BottomSheetBehavior<View>

    // Assigned only in openSearchPanel, which also sets PANEL_SHOWN; the search code touches it
    // only in that state.
    internal lateinit var mAddressSearchFragment: AddressSearchFragment
    // onCreate creates the first instance, and each closeSearchPanel call replaces it with a new
    // one.
    private lateinit var mAddressDisplayerFragment: AddressDisplayerFragment

    // disableEditModeAddressSearch stores the field's own handlers here and
    // enableEditModeAddressSearch puts them back. Disable must therefore run first (onCreate does
    // this), or the lateinit read fails.
    private lateinit var mKeyListener: KeyListener
    private lateinit var mMovementMethod: MovementMethod
    internal lateinit var mGeoDataClient: GeoDataClient

    // Stays null until the first location update builds it, and is passed as it is to
    // getAutocompletePredictions.
    internal var mSearchBounds: LatLngBounds? = null
    // Once set, later autocomplete failures show no toast; nothing in this class resets it.
    internal var mGeoDataError = false
    private lateinit var mFusedLocationClient: FusedLocationProviderClient

    // Holds the last fix given to the location callback; it is the only input of
    // buildSearchBounds.
    private var mCurrentLocation: Location? = null
    private lateinit var mLocationCallback: LocationCallback
    // Built in onCreate and used only by startLocationUpdates. The settings check builds its own
    // request.
    private lateinit var mLocationRequest: LocationRequest

    // Does nothing while there is no fix. Otherwise it puts one point 5 degrees east, west, north
    // and south of the fix and lets the builder span them.
    private fun buildSearchBounds() {
        mCurrentLocation?.let { location ->
            val southWest = LatLng(location.latitude, location.longitude - DISTANCE_THRESHOLD)
            val northEast = LatLng(location.latitude, location.longitude + DISTANCE_THRESHOLD)
            val northWest = LatLng(location.latitude + DISTANCE_THRESHOLD, location.longitude)
            val southEast = LatLng(location.latitude - DISTANCE_THRESHOLD, location.longitude)

            // Worked example: a fix at (40, 29) gives the points (40, 24), (40, 34), (45, 29) and
            // (35, 29), and the built bounds run from southwest (35, 24) to northeast (45, 34).
            val boundsBuilder = LatLngBounds.builder()
            val bounds = mutableListOf(southWest, northEast, northWest, southEast)
            for (bound in bounds) {
                boundsBuilder.include(bound)
            }

            mSearchBounds = boundsBuilder.build()
        }
    }

    // Inner, so it can read the activity's state and fragments. It handles the reply to the
    // service started by a map long-press.
    private inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        /**
         * Replies that arrive in any other state are dropped, so a pick that was dismissed or
         * saved meanwhile keeps what it shows.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            /**
             * If the current marker state is not LOCATION_SELECTED
             * then discard the received address.
             */
            if (mActivityState == LOCATION_SELECTED) {
                // This two-argument call runs for every reply in this state, failures included;
                // only a success with matching coordinates goes on to the address call below.
                mAddressDisplayerFragment.setMarkerAddress(
                        getString(R.string.location_set),
                        View.GONE)
                // On success the bundle carries the address and the LatLng that was sent, so the
                // reply can be matched to its pick.
                if (resultCode == Constants.FETCH_ADDRESS_SUCCESS) {
                    val address = resultData.getString(Constants.RESULT_ADDRESS_KEY)
                    val markerPos = resultData.getParcelable<LatLng>(Constants.RESULT_LATLNG_KEY)

                    // A newer long-press replaces mSelectedLocation. The reply for an older press
                    // then carries other coordinates than this pick's latLng and is ignored.
                    mSelectedLocation?.let { possibleLocation ->
                        if (possibleLocation.latLng == markerPos) {
                            // This changes the address of the object in memory only. The
                            // preference is written later, by setDestination.
                            possibleLocation.address = address
                            mAddressDisplayerFragment.setMarkerAddress(
                                    possibleLocation.address,
                                    getString(R.string.location_set),
                                    View.GONE
                            )
                        }
                    }

                }
            }
        }
    }

    // Undoes disableEditModeAddressSearch by restoring the key listener and movement method it
    // saved.
    private fun enableEditModeAddressSearch() {
        // Set hint
        tvAddressSearch.hint = getString(R.string.search_destination)

        // Enable edit
        tvAddressSearch.isFocusableInTouchMode = true
        tvAddressSearch.isClickable = true
        tvAddressSearch.isLongClickable = true
        tvAddressSearch.keyListener = mKeyListener
        tvAddressSearch.movementMethod = mMovementMethod

        // Open keyboard for user if possible
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Portrait asks for the keyboard with SHOW_IMPLICIT; any other orientation asks with
        // SHOW_FORCED.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            imm.showSoftInput(tvAddressSearch, InputMethodManager.SHOW_IMPLICIT)
        } else {
            imm.showSoftInput(tvAddressSearch, InputMethodManager.SHOW_FORCED)
        }
    }

    // Must run before enableEditModeAddressSearch, because it reads the handlers into the fields
    // that enable restores.
    private fun disableEditModeAddressSearch() {
        // Keep the edit handlers to restore them later
        mMovementMethod = tvAddressSearch.movementMethod
        mKeyListener = tvAddressSearch.keyListener

        // Clear existing input and disable edit
        tvAddressSearch.text.clear()
        tvAddressSearch.isFocusableInTouchMode = false
        tvAddressSearch.isClickable = false
        tvAddressSearch.isLongClickable = false
        tvAddressSearch.keyListener = null
        tvAddressSearch.movementMethod = null

        // Close keyboard
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(tvAddressSearch.windowToken, 0)
    }

    // Every bottom-sheet content swap goes through here. commit() schedules the swap on the
    // fragment manager instead of running it at once.
    private fun replaceFragment(newFragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.flBottomSheet, newFragment)
        transaction.commit()
    }

    // Collapsing the sheet shows its peek area, which holds the address displayer.
    private fun openAddressDisplayer(activityState: Int) {
        mActivityState = activityState
        mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    // Reverses openSearchPanel: it restores the saved peek height, makes the sheet hideable and
    // hides it, disables typing and puts a new displayer fragment in the sheet.
    private fun closeSearchPanel() {
        mActivityState = MAP_DISPLAY

        ivAddressSearch.setImageResource(R.drawable.ic_search_black_24dp)
        mBottomSheetBehaviour.peekHeight = mPeekHeight
        mBottomSheetBehaviour.isHideable = true
        mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN

        tvAddressSearch.hint = getString(R.string.address_search_description)
        disableEditModeAddressSearch()

        mAddressDisplayerFragment = AddressDisplayerFragment.newInstance()
        replaceFragment(mAddressDisplayerFragment)
    }

    // Order matters here. The peek height is saved at 223 before being overwritten, and the sheet
    // becomes non-hideable with a full-height peek, so, together with the drag handler, it stays
    // fully open.
    private fun openSearchPanel() {
        mActivityState = PANEL_SHOWN

        ivAddressSearch.setImageResource(R.drawable.ic_arrow_back_black_24dp)
        mMapsModule.removeMarker()

        // Setting HIDDEN is skipped while the sheet is settling, so a running animation is not cut
        // off.
        if (mBottomSheetBehaviour.state != BottomSheetBehavior.STATE_SETTLING) {
            mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
        }
        enableEditModeAddressSearch()
        mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        mPeekHeight = mBottomSheetBehaviour.peekHeight

        // With the peek equal to the container height, collapsing the sheet still shows all of it.
        mBottomSheetBehaviour.peekHeight = clBottomSheetContainer.height
        mBottomSheetBehaviour.isHideable = false

        mAddressSearchFragment = AddressSearchFragment.newInstance()
        replaceFragment(mAddressSearchFragment)
    }

    // Builds the text from the absolute values plus a hemisphere word. Because the tests are
    // strictly greater than zero, a latitude of exactly 0 is labelled south and a longitude of
    // exactly 0 west. For (-33.9, 151.2) it joins the converted 33.9 with the south string and the
    // converted 151.2 with the east string.
    private fun formatLatLng(selectedLatLng: LatLng): String {
        val northSouthDegree = Utils.convertCoordinateToDegree(Math.abs(selectedLatLng.latitude)).toString() +
                " " +
                if (selectedLatLng.latitude > 0) {
                    getString(R.string.north)
                } else {
                    getString(R.string.south)
                }

        val eastWestDegree = Utils.convertCoordinateToDegree(Math.abs(selectedLatLng.longitude)).toString() +
                " " +
                if (selectedLatLng.longitude > 0) {
                    getString(R.string.east)
                } else {
                    getString(R.string.west)
                }
        // Puts the latitude part first, then a comma and a space, then the longitude part.
        return String.format("%s, %s", northSouthDegree, eastWestDegree)
    }


    // Permission request related methods
    private fun requestPermission(permission: String, permissionCallbackCode: Int) {
        // Requests one permission at a time, so onRequestPermissionsResult only looks at index 0.
        ActivityCompat.requestPermissions(this@MapsActivity, arrayOf(permission), permissionCallbackCode)
    }

    // Checks whether the device settings allow a high-accuracy request. Success starts updates at
    // once. RESOLUTION_REQUIRED opens the system dialog, whose answer comes to onActivityResult
    // under FINE_ACCESS_RESOLUTION_CODE.
    private fun requestLocationResolution() {
        val locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        val client = LocationServices.getSettingsClient(this@MapsActivity)
        val accessTask = client.checkLocationSettings(builder.build())

        // This is the only path from the settings check to location updates when no dialog is
        // needed.
        accessTask.addOnSuccessListener {
            startLocationUpdates()
        }

        accessTask.addOnFailureListener { exception ->
            val statusCode = (exception as ApiException).statusCode
            // Any status other than RESOLUTION_REQUIRED gets no handling, so no updates start and
            // no message is shown.
            when (statusCode) {
                CommonStatusCodes.RESOLUTION_REQUIRED -> {
                    val resolvable = exception as ResolvableApiException
                    resolvable.startResolutionForResult(this@MapsActivity, Constants.FINE_ACCESS_RESOLUTION_CODE)
                }
            }
        }
    }

    // Handles the settings dialog's answer. Acceptance enables the button icon and starts updates,
    // while refusal either keeps the screen open or closes it with a result code.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.FINE_ACCESS_RESOLUTION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                enableMyLocationButton()
                startLocationUpdates()
            } else {
                // In LOCATION_SET the saved destination is still valid, so only a snackbar is
                // shown. In every other state the screen closes with PERMISSION_RESOLUTION_DENIED.
                if (mActivityState == LOCATION_SET) {
                    mResolutionRefused = true
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.location_resolution_warn), Snackbar.LENGTH_LONG).show()
                } else {
                    setResult(Constants.PERMISSION_RESOLUTION_DENIED)
                    finish()
                }
            }
        }
    }

    // Grant leads to the settings check. Denial always finishes the screen, with
    // PERMISSION_DENIED_NEVER_ASK or PERMISSION_DENIED as the result.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.FINE_ACCESS_LOCATION_CODE) {
            // Both conditions are needed, since an interrupted request delivers an empty grant
            // array.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableMyLocationButton()
                requestLocationResolution()
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val showRationale = permissions.isEmpty() || shouldShowRequestPermissionRationale(permissions[0])
                    // After a denial, a false rationale means the user chose not to be asked
                    // again. An interrupted request (no permissions) and any denial before API 23
                    // are plain denials.
                    if (!showRationale) {
                        setResult(Constants.PERMISSION_DENIED_NEVER_ASK)
                        finish()
                    } else {
                        setResult(Constants.PERMISSION_DENIED)
                        finish()
                    }
                } else {
                    setResult(Constants.PERMISSION_DENIED)
                    finish()
                }
            }
        }
    }

    // In LOCATION_SET it first checks that the saved destination still exists in preferences, then
    // restarts the permission, settings and update sequence.
    override fun onResume() {
        super.onResume()
        if (mActivityState == LOCATION_SET) {
            // Every resume in this state replaces the in-memory pick with the stored copy.
            mSelectedLocation = Gson().fromJson(
                    PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(Constants.SELECTED_LOCATION, ""),
                    PickedLocation::class.java)
            if (mSelectedLocation == null) {
                mActivityState = MAP_DISPLAY
                // After a recreate the map may not be ready yet; onMapReady then finds no marker.
                if (::mMapsModule.isInitialized) mMapsModule.removeMarker()
                // The displayer fragment is set in onCreate, which always runs before onResume, so
                // this call needs no guard, unlike the map module above.
                mAddressDisplayerFragment.setMarkerAddress(
                        "",
                        getString(R.string.location_set),
                        View.GONE
                )
                if (mBottomSheetBehaviour.state != BottomSheetBehavior.STATE_SETTLING) {
                    mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
        }
        // This is checked on every resume but the one right after a refused settings dialog. A
        // grant leads to the settings check and then one location update.
        if (ActivityCompat.checkSelfPermission(this@MapsActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission whenever it is missing at resume time; the answer arrives in
            // onRequestPermissionsResult.
            requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, Constants.FINE_ACCESS_LOCATION_CODE)
        } else if (mResolutionRefused) {
            mResolutionRefused = false
        } else {
            // On success this starts updates again, and the callback removes them after one
            // result.
            requestLocationResolution()
        }
    }

    // Removes the callback so that no location results are handled while paused; onResume requests
    // them again.
    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    // Back steps out of the current state: it closes the panel, or it dismisses an unsaved pick.
    // In LOCATION_SET and MAP_DISPLAY it leaves the screen.
    override fun onBackPressed() {
        when {
            mActivityState == PANEL_SHOWN -> closeSearchPanel()
            // Removes the marker and hides the sheet but keeps mSelectedLocation.
            mActivityState == LOCATION_SELECTED -> {
                mActivityState = MAP_DISPLAY
                mMapsModule.removeMarker()
                if (mBottomSheetBehaviour.state != BottomSheetBehavior.STATE_SETTLING) {
                    mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
            mActivityState == LOCATION_SET -> super.onBackPressed()
            else -> super.onBackPressed()
        }
    }

    // Runs before onResume, so the restored state decides what onResume checks and which branch
    // onMapReady takes.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing key would read as 0, which is LOCATION_SELECTED; onSaveInstanceState always
        // writes it.
        mActivityState = savedInstanceState.getInt(ACTIVITY_STATE)
        mSelectedLocation = savedInstanceState.getParcelable(SELECTED_LOCATION_KEY)
        mPeekHeight = savedInstanceState.getInt(PEEK_HEIGHT_KEY)
    }

    // Saves the three fields that the lifecycle does not rebuild; the fragments and the map are
    // recreated in onCreate.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ACTIVITY_STATE, mActivityState)
        outState.putParcelable(SELECTED_LOCATION_KEY, mSelectedLocation)
        outState.putInt(PEEK_HEIGHT_KEY, mPeekHeight)
    }

    // Sets up views, listeners, fragments, the map request and location objects. The location
    // request and callback must exist before onResume calls requestLocationResolution.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        // Initialize result receiver
        mResultReceiver = AddressResultReceiver(Handler())

        // Set enable bottom sheet panel
        mBottomSheetBehaviour = BottomSheetBehavior.from(clBottomSheetContainer)
        // The sheet starts hidden until a pick, a saved destination or the search panel opens it.
        mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
        mBottomSheetBehaviour.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            // Blocks user drags: the sheet snaps back to collapsed in the pick states and to
            // expanded in PANEL_SHOWN. In MAP_DISPLAY the drag proceeds.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        if (mActivityState == LOCATION_SELECTED || mActivityState == LOCATION_SET) {
                            mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                        } else if (mActivityState == PANEL_SHOWN) {
                            mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
                        }
                    }
                }
            }
        })

        // Initialize click listeners
        clAddressSearch.setOnClickListener {
            // open bottom sheet only if not already open
            if (mActivityState != PANEL_SHOWN && mActivityState != LOCATION_SET) {
                // Opening from LOCATION_SELECTED also removes the unsaved pick marker, inside
                // openSearchPanel.
                openSearchPanel()
            }
        }

        fabMyLocation.setOnClickListener {
            zoomMyLocation()
        }

        // This icon shows a back arrow only while the panel is open, and it acts only in that
        // state.
        ivAddressSearch.setOnClickListener {
            if (mActivityState == PANEL_SHOWN) {
                closeSearchPanel()
            }
        }

        tvAddressSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val query = s!!.toString()

                // Queries under two characters send nothing: "a" sends no request, while "ab"
                // does. Each further change sends a new request.
                if (query.length > 1) {
                    // Start retrieve search suggestions of search location
                    mGeoDataClient.getAutocompletePredictions(query, mSearchBounds, null).addOnSuccessListener { autocompleteResponse ->
                        val result = mutableListOf<SearchLocation>()

                        // Predictions without a placeId are dropped, because
                        // onSearchLocationPicked looks places up by that id.
                        autocompleteResponse.forEach {
                            if (it.placeId != null) {
                                val possibleResult = SearchLocation(
                                        it.placeId,
                                        it.getPrimaryText(null).toString(),
                                        it.getSecondaryText(null).toString()
                                )
                                result.add(possibleResult)
                            }
                        }

                        // The state check also ensures that mAddressSearchFragment has been
                        // assigned, since only openSearchPanel assigns it and sets PANEL_SHOWN.
                        if (mActivityState == PANEL_SHOWN) {
                            mAddressSearchFragment.updateRecyclerView(
                                    result,
                                    SearchHistoryAdapter.RecyclerViewType.TYPE_SEARCH
                            )
                        }
                    }.addOnFailureListener {
                        // Shows the connection toast once per activity instance, however many
                        // requests fail.
                        if (!mGeoDataError) {
                            mGeoDataError = true
                            Toast.makeText(this@MapsActivity, getString(R.string.geodataclient_connection_error), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Disable inputs
        disableEditModeAddressSearch()

        // Start with empty details
        mAddressDisplayerFragment = AddressDisplayerFragment.newInstance()
        // Puts the first, empty displayer into the sheet before any callback can call
        // setMarkerAddress on it.
        replaceFragment(mAddressDisplayerFragment)

        // Initialize map
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later and is the only place that assigns mMapsModule.
        mapFragment.getMapAsync(this)

        // Initialize place client
        mGeoDataClient = Places.getGeoDataClient(this, null)

        // Initialize location services
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Stores the fix and zooms to it only in MAP_DISPLAY, so a shown pick or destination keeps
        // the camera. It then builds the search bounds and removes itself.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                mCurrentLocation = locationResult?.lastLocation
                mCurrentLocation?.let {
                    if (mActivityState == MAP_DISPLAY) {
                        // A null result leaves mCurrentLocation null, so no zoom happens and the
                        // bounds are not rebuilt.
                        mMapsModule.zoomToLocation(LatLng(it.latitude, it.longitude))
                    }
                }
                enableMyLocationButton()
                buildSearchBounds()
                // Removing the callback here turns each startLocationUpdates call into one update
                // instead of a continuous stream.
                stopLocationUpdates()
            }
        }
        // Asks for high accuracy at 1000 ms intervals, though the callback stops after the first
        // result.
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = 1000
        mLocationRequest.fastestInterval = 1000
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    // Uses the last known location rather than a fresh fix. When that location is null or the
    // permission is missing, nothing happens.
    private fun zoomMyLocation() {
        if (ActivityCompat.checkSelfPermission(this@MapsActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.lastLocation.addOnSuccessListener { location ->
                location?.let {
                    mMapsModule.zoomToLocation(LatLng(it.latitude, it.longitude))
                    fabMyLocation.setImageResource(R.drawable.ic_my_location_black_24dp)
                }
            }
        }
    }

    // Only swaps the fab's icon, and only when a last known location exists; it does not change
    // whether the fab is clickable.
    @SuppressLint("MissingPermission")
    private fun enableMyLocationButton() {
        if (ActivityCompat.checkSelfPermission(this@MapsActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.lastLocation.addOnSuccessListener { location ->
                location?.let {
                    fabMyLocation.setImageResource(R.drawable.ic_my_location_black_24dp)
                }
            }
        }
    }

    // A null looper delivers callbacks on the calling thread's looper, here the main thread.
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this@MapsActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
        }
    }

    // Called from onPause and from the callback after its first result.
    private fun stopLocationUpdates() {
        Log.i("LOCATIONCLIENT", "Location updates stopped")
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
    }
    // Implementations of OnMapReadyCallback
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        // Initialize map module
        mMapsModule = MapsModule(googleMap)
        // The map's built-in location button is turned off, and fabMyLocation takes its place.
        mMapsModule.mMap.uiSettings.isMyLocationButtonEnabled = false

        // Initialize map click listeners
        mMapsModule.mMap.setOnMapClickListener {
            // While a destination is saved or the search panel is open, map taps and long-presses
            // are ignored. The saved marker can only be cleared through setDestination.
            if (mActivityState != LOCATION_SET && mActivityState != PANEL_SHOWN) {
                mActivityState = MAP_DISPLAY
                mMapsModule.removeMarker()
                if (mBottomSheetBehaviour.state != BottomSheetBehavior.STATE_SETTLING) {
                    mBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
        }

        // Initialize map long click listener
        mMapsModule.mMap.setOnMapLongClickListener {
            // Takes no action while a destination is saved or the panel is open, matching the tap
            // handler above.
            if (mActivityState != LOCATION_SET && mActivityState != PANEL_SHOWN) {
                mMapsModule.addPossibleLocationMarker(it)
                openAddressDisplayer(LOCATION_SELECTED)

                // The formatted coordinates serve as the address until AddressResultReceiver
                // replaces them with a matching reply.
                mSelectedLocation = PickedLocation(formatLatLng(it), it.latitude, it.longitude)
                mSelectedLocation?.let { selectedLocation ->
                    mAddressDisplayerFragment.setMarkerAddress(
                            selectedLocation.address,
                            getString(R.string.location_set),
                            View.VISIBLE
                    )
                }

                // Get the address for selected lat lng
                val intent = Intent(this@MapsActivity, FetchAddressIntentService::class.java)
                // The receiver and the tapped LatLng go to the service as extras, and the reply
                // comes back to AddressResultReceiver.
                intent.putExtra(Constants.RECEIVER, mResultReceiver)
                intent.putExtra(Constants.LOCATION_COORDINATE, it)
                startService(intent)
            }
        }

        // check if there is user selected location, if there is then set it.
        val selectedLocationJson = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .getString(Constants.SELECTED_LOCATION, "")

        // A saved destination forces LOCATION_SET every time the map becomes ready, overriding any
        // state restored from the bundle.
        val savedLocation = Gson().fromJson(
                selectedLocationJson,
                PickedLocation::class.java
        )

        savedLocation?.let {
            mSelectedLocation = it
            mActivityState = LOCATION_SET

            mMapsModule.addSelectedLocationMarker(it.latLng)
            mMapsModule.zoomToLocation(it.latLng)
            openAddressDisplayer(LOCATION_SET)
            mAddressDisplayerFragment.setMarkerAddress(
                    it.address,
                    getString(R.string.location_remove),
                    View.GONE)
        }


        // Rebuilds the map for the restored state. LOCATION_SELECTED redraws the pick without
        // geocoding it again, MAP_DISPLAY moves to the last known location and PANEL_SHOWN reopens
        // the panel; LOCATION_SET has no branch, as the block above handles it.
        when (mActivityState) {
            LOCATION_SELECTED -> {
                if (mSelectedLocation != null) {
                    mMapsModule.addPossibleLocationMarker(mSelectedLocation!!.latLng)
                    openAddressDisplayer(LOCATION_SELECTED)
                    mAddressDisplayerFragment.setMarkerAddress(
                            mSelectedLocation!!.address,
                            getString(R.string.location_set),
                            View.GONE
                    )
                }
            }
            // The camera moves only if the last known location is non-null.
            MAP_DISPLAY -> {
                // Move existing location
                mFusedLocationClient.lastLocation.addOnSuccessListener { location ->
                    location?.let {
                        mMapsModule.moveToLocation(LatLng(it.latitude, it.longitude))
                        fabMyLocation.setImageResource(R.drawable.ic_my_location_black_24dp)
                    }
                }
            }
            // openSearchPanel creates a new search fragment, so the results shown before
            // recreation are not kept.
            PANEL_SHOWN -> openSearchPanel()
        }

        // Show my location on the map if permission is granted
        if (ActivityCompat.checkSelfPermission(this@MapsActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Draws the location dot only if the permission is already granted when the map
            // becomes ready.
            mMapsModule.mMap.isMyLocationEnabled = true
            enableMyLocationButton()
        }
    }

    // Implementations of OnLocationSetListener method
    override fun setDestination() {
        // Toggles the destination. From LOCATION_SELECTED it saves and starts ProximityService;
        // from LOCATION_SET it removes the saved entry and stops the service. Both branches rely
        // on mSelectedLocation being non-null in these states.
        if (mActivityState == LOCATION_SELECTED) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(Constants.SELECTED_LOCATION,
                            Gson().toJson(mSelectedLocation)).apply()
            // Changes the marker's style to the saved style; the JSON written just above is what
            // onMapReady and onResume read back.
            mMapsModule.addSelectedLocationMarker(mSelectedLocation!!.latLng)

            Toast.makeText(this, getString(R.string.destination_set), Toast.LENGTH_LONG).show()

            mActivityState = LOCATION_SET
            mAddressDisplayerFragment.setMarkerAddress(
                    mSelectedLocation!!.address,
                    getString(R.string.location_remove),
                    View.GONE)
            // The service starts after the preference write and the state change.
            startService(Intent(this, ProximityService::class.java))
        } else if (mActivityState == LOCATION_SET) {
            // mSelectedLocation stays in memory, so the same pick can be set again at once.
            mMapsModule.addPossibleLocationMarker(mSelectedLocation!!.latLng)

            mActivityState = LOCATION_SELECTED
            mAddressDisplayerFragment.setMarkerAddress(
                    mSelectedLocation!!.address,
                    getString(R.string.location_set),
                    View.GONE)
            // Removing the entry is what makes onMapReady skip the restore and onResume drop
            // LOCATION_SET.
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .edit().remove(Constants.SELECTED_LOCATION).apply()

            Toast.makeText(this, getString(R.string.destination_remove), Toast.LENGTH_LONG).show()
            stopService(Intent(this, ProximityService::class.java))
        }
    }

    // Implementations of OnLocationPickListener method
    override fun onSearchLocationPicked(searchLocation: SearchLocation) {
        // The panel closes before the lookup, so the screen sits in MAP_DISPLAY until the success
        // handler moves it to LOCATION_SELECTED.
        closeSearchPanel()

        // A null placeId closes the panel and does nothing more.
        searchLocation.placeId?.let { selectedPlaceId ->
            mGeoDataClient.getPlaceById(selectedPlaceId)
                    .addOnSuccessListener { placeResponse ->
                        if (placeResponse.count > 0) {
                            val place = placeResponse[0]

                            // The search result's secondary text becomes the address; no
                            // reverse-geocoding request is sent for search picks.
                            mSelectedLocation = PickedLocation(
                                    searchLocation.secondaryText,
                                    place.latLng.latitude,
                                    place.latLng.longitude
                            )

                            mSelectedLocation?.let { selectedLocation ->
                                mMapsModule.addPossibleLocationMarker(selectedLocation.latLng)
                                mMapsModule.zoomToLocation(selectedLocation.latLng)

                                openAddressDisplayer(LOCATION_SELECTED)

                                mAddressDisplayerFragment.setMarkerAddress(
                                        selectedLocation.address,
                                        getString(R.string.location_set),
                                        View.GONE)

                            }
                            // Update search locations list
                            val preferences = PreferenceManager.getDefaultSharedPreferences(this@MapsActivity)
                            // Reads the stored history, appends this pick with LocationList.add
                            // and writes the whole list back as JSON.
                            var history =
                                    Gson().fromJson(preferences.getString(Constants.SEARCH_HISTORY_KEY, ""),
                                            LocationList::class.java)
                            // A missing entry deserializes to null, so a new list is started.
                            if (history == null) {
                                history = LocationList()
                            }
                            history.add(searchLocation)
                            preferences.edit().putString(Constants.SEARCH_HISTORY_KEY, Gson().toJson(history)).apply()
                        } else {
                            // An empty response and a failed request show the same toast, and
                            // neither changes the map or the state.
                            Toast.makeText(this, getString(R.string.geodataclient_error), Toast.LENGTH_LONG).show()
                        }
                    }.addOnFailureListener {
                        Toast.makeText(this, getString(R.string.geodataclient_error), Toast.LENGTH_LONG).show()
                    }
        }
    }
}
