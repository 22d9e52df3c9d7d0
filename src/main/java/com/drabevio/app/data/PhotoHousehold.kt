/*
 * Serializable household record pairing member and photo counts with its album people.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Counts are stored as decoded, never computed from people.
 */
@Serializable
data class PhotoHousehold(
    @SerialName("household_no") val householdNo: String = "",
    val members: Int = 0,
    val photos: Int = 0,
    val people: List<PhotoAlbumPerson> = emptyList()
)
