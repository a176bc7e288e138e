/*
 * Copies a newly read profile, online flag and uptime into the view model, then formats the
 * interface's tx and rx byte counters into display strings.
 */
package com.cms.inethotspot.ui

class TrafficSnapshotUpdater(
    private val viewModel: MainViewModel,
    private val currentProfile: String,
    private val isOnline: Boolean,
    private val currentUptime: String,
    private val targetIf: Map<String, String>?
) {
    /**
     * Returns Unit when counters were applied and null when targetIf is null.
     */
    operator fun invoke(): Unit? {
        viewModel.customerProfile = currentProfile
        viewModel.customerActiveStatus = isOnline
        viewModel.uptime = currentUptime
        // With null targetIf, txData and rxData keep their previous values.
        return targetIf?.let {
            // Missing or non-numeric counters count as zero
            val txBytes = it["tx-byte"]?.toLongOrNull() ?: 0L
            val rxBytes = it["rx-byte"]?.toLongOrNull() ?: 0L

            viewModel.txData = viewModel.formatBytes(txBytes)
            viewModel.rxData = viewModel.formatBytes(rxBytes)
        }
    }
}
