/*
 * A () -> Unit that calls App.logout each time it runs.
 */
package com.galrelix.history

import com.galrelix.app.App

internal object EHistoryFragmentPostOnResponseLogout : () -> Unit {

    override fun invoke() {
        App.logout()
    }

}
