/*
 * Reloads one device's ONU data by id through the view model's genie client, which may yield null.
 */
package com.cms.inethotspot.ui

import com.cms.inethotspot.data.DeviceOnu

class SetDeviceWifiRefresher(
    private val viewModel: MainViewModel,
    private val deviceId: String
) {
    suspend operator fun invoke(): DeviceOnu? {
        return viewModel.genieClient.getDeviceOnu(deviceId)
    }
}
