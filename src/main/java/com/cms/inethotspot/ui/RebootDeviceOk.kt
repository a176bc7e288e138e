/*
 * Requests a device reboot through the model's genie client and returns its result.
 */
package com.cms.inethotspot.ui

internal suspend fun rebootDeviceOk(model: MainViewModel, deviceId: String): Boolean {
    return model.genieClient.rebootDevice(deviceId)
}
