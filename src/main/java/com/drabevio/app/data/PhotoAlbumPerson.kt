/*
 * Serializable record of one album person and their photos.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding; idCard reads the key id_card.
 */
@Serializable
data class PhotoAlbumPerson(
    val id: Int = 0,
    val name: String = "",
    @SerialName("id_card") val idCard: String = "",
    val relation: String = "",
    val status: String = "",
    val count: Int = 0,
    val photos: List<PhotoItem> = emptyList()
)
