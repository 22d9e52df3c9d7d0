package com.drabevio.app.ui

/** 对任何项都返回 null。 */
object NullItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
