/*
 * Holds one photo record for kotlinx.serialization; every property has a default, so a payload
 * missing any key still decodes.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoItem(
    val id: Int = 0,
    val note: String? = null,
    @SerialName("admin_name")
    val adminName: String? = null,
    @SerialName("created_at")
    val createdAt: String = "",
    val person: String = "",
    @SerialName("id_card")
    val idCard: String = "",
    @SerialName("household_no")
    val householdNo: String = "",
    @SerialName("origin_label")
    val originLabel: String = "",
    @SerialName("record_missing")
    val recordMissing: Int = 0,
    @SerialName("source_module")
    val sourceModule: String = "",
    @SerialName("source_id")
    val sourceId: Int = 0
)
