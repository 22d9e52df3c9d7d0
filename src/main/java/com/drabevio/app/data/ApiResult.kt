/*
 * Each API call yields either Ok, with optional JSON, a message and a count, or Err, with a code.
 */
package com.drabevio.app.data

import kotlinx.serialization.json.JsonElement

sealed class ApiResult {
    data class Ok(val data: JsonElement?, val msg: String, val count: Int = 0) : ApiResult()
    data class Err(val msg: String, val code: Int) : ApiResult()
}
