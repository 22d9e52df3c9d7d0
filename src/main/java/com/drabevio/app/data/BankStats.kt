package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 社保卡统计 */
@Serializable
data class BankStats(
    val total: Int = 0,
    val done: Int = 0,
    val todo: Int = 0,
    val rate: Double = 0.0,
    @SerialName("by_bank")
    val byBank: List<BankBranch> = emptyList()
)
