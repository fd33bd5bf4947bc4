// Stand-in for Google Play services (places): answers from the places listed in places.tsv beside it.
package com.google.android.gms.location.places

import android.content.Context
import android.text.style.CharacterStyle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Locale

class Place(val id: String, val name: String, val address: String, val latLng: LatLng)

class AutocompletePrediction(val placeId: String?, private val mPrimaryText: String, private val mSecondaryText: String) {

    /**
     * The style is ignored here and plain text is returned, unlike Play services, which marks the
     * matched parts of the text with it.
     */
    fun getPrimaryText(style: CharacterStyle?): CharSequence = mPrimaryText

    fun getSecondaryText(style: CharacterStyle?): CharSequence = mSecondaryText
}

class AutocompletePredictionBufferResponse(predictions: List<AutocompletePrediction>) :
        Iterable<AutocompletePrediction> by predictions

class PlaceBufferResponse(private val mPlaces: List<Place>) {
    val count: Int
        get() = mPlaces.size

    operator fun get(index: Int) = mPlaces[index]
}

class GeoDataClient(context: Context) {
    private val mPlaces = javaClass.getResourceAsStream("places.tsv")!!.bufferedReader().readLines()
            .filter { it.isNotBlank() }
            .map { it.split('\t') }
            .map { Place(it[0], it[1], it[2], LatLng(it[3].toDouble(), it[4].toDouble())) }

    /**
     * Places whose name or address holds the query, ignoring case; those inside bounds come first.
     */
    fun getAutocompletePredictions(query: String, bounds: LatLngBounds?, filter: Any?): Task<AutocompletePredictionBufferResponse> {
        // filter is ignored here and bounds only set the order, unlike Play services, which
        // applies the filter to the results.
        val text = query.toLowerCase(Locale.ROOT)
        val matches = mPlaces.filter {
            it.name.toLowerCase(Locale.ROOT).contains(text) || it.address.toLowerCase(Locale.ROOT).contains(text)
        }.sortedBy { bounds?.contains(it.latLng) != true }
        return Tasks.forResult(AutocompletePredictionBufferResponse(matches.map { AutocompletePrediction(it.id, it.name, it.address) }))
    }

    fun getPlaceById(vararg placeIds: String): Task<PlaceBufferResponse> =
            Tasks.forResult(PlaceBufferResponse(mPlaces.filter { it.id in placeIds }))
}

object Places {
    fun getGeoDataClient(context: Context, options: Any?) = GeoDataClient(context)
}
