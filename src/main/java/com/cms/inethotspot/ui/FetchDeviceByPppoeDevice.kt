/*
 * Finds the ONU device for a PPPoE username through the model's genie client.
 */
package com.cms.inethotspot.ui

import com.cms.inethotspot.data.DeviceOnu

internal suspend fun fetchDeviceByPppoeDevice(model: MainViewModel, pppoeUsername: String): DeviceOnu? {
    return model.genieClient.lookupDeviceByPppoe(pppoeUsername)
}
