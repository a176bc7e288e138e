/*
 * Fetches one device's JSON from the view model's genie client, limited to the given projection,
 * and returns whatever the client yields, including null.
 */
package com.cms.inethotspot.ui

import kotlinx.serialization.json.JsonElement

class SetDeviceWifiDevLoader(
    private val viewModel: MainViewModel,
    private val deviceId: String,
    private val projection: String
) {
    suspend operator fun invoke(): JsonElement? {
        return viewModel.genieClient.getDevice(
            deviceId = deviceId, projection = projection
        )
    }
}
