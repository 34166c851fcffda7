package com.galrelix.history

internal object EHistoryFragmentPostOnResponseClosure1x1x2 : (() -> Unit) {

    override fun invoke() {
    }

}
