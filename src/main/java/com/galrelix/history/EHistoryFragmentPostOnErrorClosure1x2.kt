package com.galrelix.history

internal object EHistoryFragmentPostOnErrorClosure1x2 : (() -> Unit) {

    override fun invoke() {
    }

}
