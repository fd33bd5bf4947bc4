/*
 * Robolectric tests for the map screen: picking a point by long press, reverse geocoding it,
 * setting and removing it as the wake-up destination, address search with history, permission and
 * location-settings failures, and state kept over recreation. Geocoder is replaced by a shadow
 * whose answer each test sets, and helpers drive the map through the listeners the activity
 * registered. Every step that posts work is followed by idling the main looper so assertions see
 * its results. The saved destination and search history live in default shared preferences, which
 * the tests read back as Gson JSON.
 */
package com.cyrotec.mert.wakemeup.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.model.LocationList
import com.cyrotec.mert.wakemeup.model.PickedLocation
import com.cyrotec.mert.wakemeup.model.SearchLocation
import com.cyrotec.mert.wakemeup.service.FetchAddressIntentService
import com.cyrotec.mert.wakemeup.service.ProximityService
import com.cyrotec.mert.wakemeup.utils.Constants
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/**
 * Registering the shadow here makes every Geocoder created during these tests answer reverse
 * lookups with GeocoderWithAnswer.answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MapsActivityTest.GeocoderWithAnswer::class])
class MapsActivityTest {
    /** The device's Geocoder, answering each reverse lookup with [answer]. */
    @Implements(Geocoder::class)
    class GeocoderWithAnswer {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = answer

        companion object {
            /**
             * It is kept in the companion so a test can set it before a lookup runs, and because
             * it outlives a single test, grantLocation empties it before each one.
             */
            var answer = listOf<Address>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private lateinit var controller: ActivityController<MapsActivity>
    private val activity get() = controller.get()
    private val istanbul = LatLng(41.0125, 28.9784)

    @Before
    fun grantLocation() {
        GeocoderWithAnswer.answer = emptyList()
        // Granted by default so start() reaches the map; deniedPermissionFinishesWithReason
        // revokes it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Posted work, such as getMapAsync callbacks, runs only when the main looper is idled, so
     * helpers idle before they read state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): MapsActivity {
        controller = Robolectric.buildActivity(MapsActivity::class.java).setup()
        idle()
        return activity
    }

    private fun map(): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    private fun longPress(point: LatLng) {
        map().onMapLongClickListener!!.onMapLongClick(point)
        idle()
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun sheetState() = BottomSheetBehavior.from(view<View>(R.id.clBottomSheetContainer)).state

    /**
     * single() fails when the map holds no marker or more than one, so every test using this also
     * proves that exactly one point is shown.
     */
    private fun markerHue() = map().markers.single().icon!!.hue

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 10f
        time = System.currentTimeMillis()
    }

    /**
     * RecyclerView creates row views only during layout, so the list is measured and laid out at a
     * fixed 1080 by 1920 before its children are read. A header row is read from its header text
     * and any other row from its primary address.
     */
    private fun rows(): List<String> {
        val list = view<RecyclerView>(R.id.rvSearchHistory)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            row.findViewById<TextView>(R.id.tvHeaderAddressHistory)?.text?.toString()
                    ?: row.findViewById<TextView>(R.id.tvPrimaryAddress).text.toString()
        }
    }

    private fun search(query: String) {
        // Clicking the search bar opens the panel before any text is typed, and each step is idled
        // so the panel state and the adapter update settle.
        view<View>(R.id.clAddressSearch).performClick()
        idle()
        view<EditText>(R.id.tvAddressSearch).setText(query)
        idle()
    }

    @Test
    fun longPressPicksPointAndShowsItsAddress() {
        start()
        longPress(istanbul)

        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, markerHue())
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState())
        // Until the address arrives, coordinates are shown in degrees, minutes and seconds: 0.0125
        // degrees is 0.75 minutes, giving 0' 45.0'', and 0.9784 degrees is 58.704 minutes, giving
        // 58' 42.2''.
        assertEquals("41° 0' 45.0'' N, 28° 58' 42.2'' E", text(R.id.tvMarkerAddress))

        // The answer must be set before the service runs, because the shadow reads it during the
        // lookup.
        GeocoderWithAnswer.answer = listOf(Address(Locale.getDefault()).apply { setAddressLine(0, "Sultan Ahmet, Fatih") })
        val lookup = shadowOf(app).nextStartedService
        assertEquals(FetchAddressIntentService::class.java.name, lookup.component!!.className)
        // buildIntentService runs the captured lookup intent synchronously on the test thread, and
        // idle() then lets the activity handle the result.
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, lookup).create().handleIntent()
        idle()
        assertEquals("Sultan Ahmet, Fatih", text(R.id.tvMarkerAddress))
        assertEquals(View.GONE, view<View>(R.id.pbAddressDisplayer).visibility)
    }

    @Test
    fun failedLookupKeepsCoordinatesAndHidesSpinner() {
        start()
        // The geocoder answer is still empty, so the lookup fails and the coordinate text must
        // stay; -0.5 degrees becomes 0° 30' 0.0''.
        longPress(LatLng(0.0, -0.5))
        assertEquals(View.VISIBLE, view<View>(R.id.pbAddressDisplayer).visibility)

        Robolectric.buildIntentService(FetchAddressIntentService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        idle()
        // Exactly 0 falls to south; a negative longitude is west.
        assertEquals("0° 0' 0.0'' S, 0° 30' 0.0'' W", text(R.id.tvMarkerAddress))
        assertEquals(View.GONE, view<View>(R.id.pbAddressDisplayer).visibility)
    }

    private fun setDestination() {
        start()
        longPress(istanbul)
        view<View>(R.id.btnSet).performClick()
    }

    @Test
    fun setDestinationSavesItAndStartsTracking() {
        setDestination()

        // The destination is stored in preferences as PickedLocation JSON under SELECTED_LOCATION.
        val saved = Gson().fromJson(prefs.getString(Constants.SELECTED_LOCATION, null), PickedLocation::class.java)
        assertEquals(istanbul, saved.latLng)
        assertEquals(BitmapDescriptorFactory.HUE_MAGENTA, markerHue())
        assertEquals(app.getString(R.string.destination_set), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.location_remove), text(R.id.btnSet))
        // The first started service is the address lookup from the long press and is discarded, so
        // the second must be ProximityService.
        shadowOf(app).nextStartedService
        assertEquals(ProximityService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun removeDestinationStopsTracking() {
        setDestination()
        view<View>(R.id.btnSet).performClick()
        // Removing the destination deletes the saved JSON, stops the tracking service and turns
        // the marker back into an orange candidate.
        assertFalse(prefs.contains(Constants.SELECTED_LOCATION))
        assertEquals(ProximityService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, markerHue())
        assertEquals(app.getString(R.string.location_set), text(R.id.btnSet))
    }

    @Test
    fun searchListsPredictionsFromTwoCharacters() {
        start()
        // One character shows only the history header with no results, and the longer query below
        // adds a results header and a prediction row.
        search("g")
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState())
        assertEquals(listOf(app.getString(R.string.search_history)), rows())

        view<EditText>(R.id.tvAddressSearch).setText("galata")
        idle()
        assertEquals(listOf(app.getString(R.string.search_results), "Galata Tower"), rows())
    }

    @Test
    fun pickingResultMarksPlaceAndSavesHistory() {
        start()
        search("anıtkabir")
        // rows() lays the list out first; child 0 is the header, so child 1 is the first
        // prediction.
        view<RecyclerView>(R.id.rvSearchHistory).also { rows() }.getChildAt(1).performClick()
        idle()

        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState())
        assertEquals(LatLng(39.9254, 32.8369), map().markers.single().position)
        assertEquals("Mebusevleri, Anıttepe, 06570 Çankaya/Ankara, Türkiye", text(R.id.tvMarkerAddress))
        // Picking a result also puts it at the front of the search history JSON.
        val history = Gson().fromJson(prefs.getString(Constants.SEARCH_HISTORY_KEY, null), LocationList::class.java)
        assertEquals("Anıtkabir", history.mList.first.primaryAddress)
    }

    @Test
    fun searchPanelShowsHistory() {
        val history = LocationList().apply { add(SearchLocation("id", "Galata Tower", "Beyoğlu")) }
        prefs.edit().putString(Constants.SEARCH_HISTORY_KEY, Gson().toJson(history)).commit()
        start()
        view<View>(R.id.clAddressSearch).performClick()
        idle()

        assertEquals(listOf(app.getString(R.string.search_history), "Galata Tower"), rows())
        assertEquals(View.VISIBLE, view<RecyclerView>(R.id.rvSearchHistory).getChildAt(1).findViewById<View>(R.id.ivHistoryIcon).visibility)

        // A tap before the next layout pass, while the row has no adapter position, picks nothing.
        view<RecyclerView>(R.id.rvSearchHistory).apply { adapter!!.notifyDataSetChanged() }.getChildAt(1).performClick()
        assertEquals(MapsActivity.PANEL_SHOWN, activity.mActivityState)
    }

    @Test
    fun historyKeepsNewestFirstWithoutRepeatsAndAtMostSix() {
        // Seven adds, kept newest first and capped at six, leave 7, 6, 5, 4, 3, 2. Adding place 4
        // again under another id moves it to the front without a repeat, giving 4, 7, 6, 5, 3, 2,
        // so repeats are matched by primary address rather than by id.
        val history = LocationList()
        (1..7).forEach { history.add(SearchLocation("place $it", "address")) }
        history.add(SearchLocation("other id", "place 4", "address"))

        assertEquals(listOf(4, 7, 6, 5, 3, 2).map { "place $it" }, history.mList.map { it.primaryAddress })
    }

    @Test
    fun myLocationAndFirstFixMoveCameraAndBiasSearch() {
        start()
        // The first location fix moves the camera to it, and a later tap on the my-location button
        // moves it to the last known location.
        shadowOf(locationManager).simulateLocation(fix(48.85, 2.35))
        idle()
        assertEquals(LatLng(48.85, 2.35), map().cameraPosition.target)

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.0, 29.0))
        view<View>(R.id.fabMyLocation).performClick()
        idle()
        assertEquals(LatLng(41.0, 29.0), map().cameraPosition.target)

        search("tower")
        // Row 0 is the results header and row 1 the first prediction, which the test expects to
        // follow from the location fixes given above.
        assertEquals("Eiffel Tower", rows()[1])
    }

    @Test
    fun deniedPermissionFinishesWithReason() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        assertEquals(Constants.FINE_ACCESS_LOCATION_CODE, shadowOf(activity).lastRequestedPermission.requestCode)

        // A grant result of -1 is PackageManager.PERMISSION_DENIED, and with no rationale to show,
        // the activity treats it as never ask again and finishes with that code.
        activity.onRequestPermissionsResult(Constants.FINE_ACCESS_LOCATION_CODE,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        assertTrue(activity.isFinishing)
        assertEquals(Constants.PERMISSION_DENIED_NEVER_ASK, shadowOf(activity).resultCode)

        start()
        // Once a rationale should be shown, the activity finishes with plain PERMISSION_DENIED
        // instead.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        activity.onRequestPermissionsResult(Constants.FINE_ACCESS_LOCATION_CODE,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf())
        assertEquals(Constants.PERMISSION_DENIED, shadowOf(activity).resultCode)

        // An interrupted request comes back with both arrays empty.
        start()
        activity.onRequestPermissionsResult(Constants.FINE_ACCESS_LOCATION_CODE, arrayOf(), intArrayOf())
        assertEquals(Constants.PERMISSION_DENIED, shadowOf(activity).resultCode)
    }

    @Test
    fun refusedLocationSettingsFinishesOrWarns() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start()
        // With GPS off, start() asks the user to change location settings through an IntentSender
        // request under FINE_ACCESS_RESOLUTION_CODE.
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(Constants.FINE_ACCESS_RESOLUTION_CODE, request.requestCode)
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        assertEquals(Constants.PERMISSION_RESOLUTION_DENIED, shadowOf(activity).resultCode)

        // With a destination already saved, refusing the settings change only warns in a snackbar
        // and keeps the screen open.
        prefs.edit().putString(Constants.SELECTED_LOCATION, Gson().toJson(PickedLocation("Galata", 41.0256, 28.9741))).commit()
        start()
        shadowOf(activity).callOnActivityResult(Constants.FINE_ACCESS_RESOLUTION_CODE, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(activity.isFinishing)
        assertEquals(app.getString(R.string.location_resolution_warn),
                view<TextView>(android.support.design.R.id.snackbar_text).text.toString())
        val refused = shadowOf(activity).lastIntentSenderRequest
        // Pausing and resuming must not ask for the settings change again after it was refused, so
        // the last request must stay the same object.
        controller.pause().resume()
        idle()
        assertSame(refused, shadowOf(activity).lastIntentSenderRequest)
    }

    @Test
    fun rotationKeepsCandidate() {
        start()
        longPress(istanbul)
        // recreate() mimics rotation, and the unsaved candidate marker, its colour, its address
        // text and the sheet state must all come back.
        controller.recreate()
        idle()

        assertEquals(istanbul, map().markers.single().position)
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, markerHue())
        assertEquals("41° 0' 45.0'' N, 28° 58' 42.2'' E", text(R.id.tvMarkerAddress))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState())
    }

    @Test
    fun rotationAfterDestinationClearedShowsBareMap() {
        setDestination()
        // The saved destination is deleted before recreation, so a destination that is no longer
        // saved must not reappear after it.
        prefs.edit().remove(Constants.SELECTED_LOCATION).commit()
        controller.recreate()
        idle()
        assertTrue(map().markers.isEmpty())
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState())
    }

    @Test
    fun rotationKeepsOpenPanelAndPeekHeight() {
        start()
        val behavior = BottomSheetBehavior.from(view<View>(R.id.clBottomSheetContainer))
        val peekHeight = behavior.peekHeight
        view<View>(R.id.clAddressSearch).performClick()
        controller.recreate()
        idle()

        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState())
        // Back closes the restored panel, and the peek height must return to the value it had
        // before the panel opened.
        activity.onBackPressed()
        assertEquals(peekHeight, BottomSheetBehavior.from(view<View>(R.id.clBottomSheetContainer)).peekHeight)
    }

    @Test
    fun mapTapAndBackClearCandidateButNotDestination() {
        start()
        view<View>(R.id.clAddressSearch).performClick()
        // Tapping the map while the panel is open, then long pressing and pressing back, must
        // leave no candidate and a hidden sheet.
        map().onMapClickListener!!.onMapClick(istanbul)
        longPress(istanbul)
        activity.onBackPressed()
        idle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState())
        assertTrue(map().markers.isEmpty())

        longPress(istanbul)
        map().onMapClickListener!!.onMapClick(istanbul)
        assertTrue(map().markers.isEmpty())
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState())

        longPress(istanbul)
        // Back with a candidate on the map clears it rather than finishing the activity.
        activity.onBackPressed()
        assertTrue(map().markers.isEmpty())
        assertFalse(activity.isFinishing)

        longPress(istanbul)
        view<View>(R.id.btnSet).performClick()
        // Once a destination is set, neither a map tap nor a new long press replaces its marker.
        map().onMapClickListener!!.onMapClick(istanbul)
        longPress(LatLng(40.0, 30.0))
        assertEquals(istanbul, map().markers.single().position)

        // With only a destination on the map, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dragSnapsSheetBack() {
        start()
        longPress(istanbul)
        // The state a user's finger puts the sheet in, which the behaviour reports to the app.
        val drag = {
            BottomSheetBehavior::class.java.getDeclaredMethod("setStateInternal", Int::class.java)
                    .apply { isAccessible = true }
                    .invoke(BottomSheetBehavior.from(view<View>(R.id.clBottomSheetContainer)), BottomSheetBehavior.STATE_DRAGGING)
            idle()
        }
        // setStateInternal is private in BottomSheetBehavior, so it is reached by reflection. The
        // sheet is expected back at collapsed while a candidate is shown, and at expanded while
        // the search panel is open.
        drag()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState())

        view<View>(R.id.ivAddressSearch).performClick()
        view<View>(R.id.clAddressSearch).performClick()
        drag()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState())
    }
}
