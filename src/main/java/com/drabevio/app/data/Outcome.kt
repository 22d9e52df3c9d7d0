/*
 * Holds a call result as Ok with a value or Fail with a message and code; the accessors return
 * null for the other case.
 */
package com.drabevio.app.data

/**
 * 调用结果封装. Ok 带数据, Fail 带错误信息和错误码.
 */
sealed class Outcome<out T> {
    data class Ok<T>(val value: T) : Outcome<T>()
    /**
     * Code defaults to 0 when not given.
     */
    data class Fail(val message: String, val code: Int = 0) : Outcome<Nothing>()

    val isOk: Boolean get() = this is Ok
    fun valueOrNull(): T? = (this as? Ok<T>)?.value
    fun messageOrNull(): String? = (this as? Fail)?.message
}
