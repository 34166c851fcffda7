/*
 * Function object that calls App.logout each time it is invoked.
 */
package com.galrelix.history

import com.galrelix.app.App

internal object DHistoryFragmentPostOnResponseLogout : () -> Unit {
    override fun invoke() = App.logout()
}
