/*
 * Function object whose invocation does nothing, usable wherever a () -> Unit callback is needed.
 */
package com.galrelix.history

internal object DHistoryFragmentPostOnResponseNoop : () -> Unit {
    override fun invoke() {
    }
}
