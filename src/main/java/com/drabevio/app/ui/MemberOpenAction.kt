/*
 * Click handler that passes the person's "id" field, read with optInt, to onOpenMember.
 */
package com.drabevio.app.ui

import com.drabevio.app.data.optInt
import kotlinx.serialization.json.JsonObject

internal class MemberOpenAction(
    private val onOpenMember: (Int) -> Unit,
    private val person: JsonObject,
) : () -> Unit {
    override fun invoke() {
        onOpenMember(optInt(person, "id"))
    }
}
