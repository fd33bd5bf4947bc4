/*
 * Holds the app's shared keys and codes: request codes for the map screen and the location
 * permission flow, permission-failure codes, extra and preference keys, notification IDs, and
 * address-lookup result keys and statuses. Every key built on PACKAGE_NAME starts with the package
 * name, while ALARM_TIME, SELECTED_LOCATION and SEARCH_HISTORY_KEY are plain strings.
 */
package com.cyrotec.mert.wakemeup.utils

object Constants {
    private const val PACKAGE_NAME = "com.cyrotec.mert.wakemeup"

    val STOP_KEY = "Stop"
    val MAP_ACTIVITY_REQUEST_CODE = 90
    val FINE_ACCESS_LOCATION_CODE = 91
    val FINE_ACCESS_RESOLUTION_CODE = 92

    /**
     * All negative, so none equals the request codes 90 to 92 above.
     */
    val PERMISSION_DENIED = -100
    val PERMISSION_DENIED_NEVER_ASK = -101
    val PERMISSION_RESOLUTION_DENIED = -102


    val LOCATION_NAME = "$PACKAGE_NAME.LOCATION_NAME_EXTRA"
    val LOCATION_COORDINATE = "$PACKAGE_NAME.LOCATION_COORDINATE"
    val ALARM_TIME = "alarm_time"

    val SELECTED_LOCATION = "selected_location"
    val SEARCH_HISTORY_KEY = "search_history"

    val ALARM_NOTIFICATION_ID = 122
    val ALARM_NOTIFICATION_INTENT_ID = 121
    val PROXIMITY_NOTIFICATION_ID = 123
    val PROXIMITY_NOTIFICATION_PAUSED_ID = 124

    //Geolocation
    val RECEIVER = "$PACKAGE_NAME.RECEIVER"
    val RESULT_DATA_KEY = "$PACKAGE_NAME.RESULT_DATA_KEY"
    val RESULT_ADDRESS_KEY = "$PACKAGE_NAME.RESULT_ADDRESS_KEY"
    val RESULT_LATLNG_KEY = "$PACKAGE_NAME.RESULT_LATLNG_KEY"
    val FETCH_ADDRESS_SUCCESS = 0
    val FETCH_ADDRESS_FAILURE = 1
}
