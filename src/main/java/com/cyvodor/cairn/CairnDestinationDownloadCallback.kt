package com.cyvodor.cairn

// Completion callback for the destination map download; does nothing.
class CairnDestinationDownloadCallback : (() -> Unit) {
    /**
     * Nothing needs to happen when the download completes, so this returns at once.
     */
    override fun invoke() {
        return
    }
}
