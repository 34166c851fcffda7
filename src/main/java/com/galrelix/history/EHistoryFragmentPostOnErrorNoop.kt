/*
 * A no-op () -> Unit, passed where a callback is required.
 */
package com.galrelix.history

internal object EHistoryFragmentPostOnErrorNoop : () -> Unit {

    override fun invoke() {
    }

}
