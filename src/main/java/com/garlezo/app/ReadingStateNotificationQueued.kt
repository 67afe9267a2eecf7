/*
 * Zero-argument action whose only effect is a debug log about the reading-state descriptor.
 */
package com.garlezo.app

internal class ReadingStateNotificationQueued(private val manager: BleManager) : (() -> Unit) {
    override fun invoke() {
        manager.debugLog("Reading state notification descriptor queued")
    }
}
