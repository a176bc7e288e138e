/*
 * Pushes a Wi-Fi SSID and password to one device through the view model's genie client, returning
 * the client's Boolean result.
 */
package com.cms.inethotspot.ui

class SetDeviceWifiApplier(
    private val viewModel: MainViewModel,
    private val deviceId: String,
    private val ssid: String,
    private val password: String
) {
    suspend operator fun invoke(): Boolean {
        return viewModel.genieClient.setWifiAndPasswordUsingTasks(
            deviceId = deviceId, ssid = ssid, pass = password
        )
    }
}
