/*
 * Zero-argument action whose only effect is a debug log about the battery-level descriptor.
 */
package com.garlezo.app

internal class BatteryLevelNotificationQueued(private val manager: BleManager) : (() -> Unit) {
    override fun invoke() {
        manager.debugLog("Battery level notification descriptor queued")
    }
}
