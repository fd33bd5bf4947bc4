/*
 * Formats decimal degrees as degrees, minutes and seconds, e.g. 1.5 becomes 1° 30' 0.0''.
 */
package com.cyrotec.mert.wakemeup.utils

object Utils {
    fun convertCoordinateToDegree(point: Double): String {
        val degrees = point.toInt()
        val min = ((point - degrees) * 60).toInt()
        val sec = ((point - degrees) * 60 - min) * 60
        return String.format("%d\u00b0 %d' %.1f''", degrees, min, sec)
    }
}
