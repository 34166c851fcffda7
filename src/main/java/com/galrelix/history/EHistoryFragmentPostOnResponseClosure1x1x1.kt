package com.galrelix.history

import com.galrelix.app.App

internal object EHistoryFragmentPostOnResponseClosure1x1x1 : (() -> Unit) {

    override fun invoke() {
        App.logout()
    }

}
