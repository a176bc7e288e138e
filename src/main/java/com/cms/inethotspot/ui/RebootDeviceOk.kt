package com.cms.inethotspot.ui

private suspend fun rebootDeviceOk(model: MainViewModel, deviceId: String): Boolean {
    return model.genieClient.rebootDevice(deviceId)
}
