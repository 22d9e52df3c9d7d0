package com.drabevio.app.data

import kotlinx.serialization.Serializable

/** 行数据中的分行项（仅 label/total） */
@Serializable
data class BankBranch(
    val label: String = "",
    val total: Int = 0
)
