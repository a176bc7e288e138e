/*
 * Replaces the model's current ONU device with a refreshed value, which may be null.
 */
package com.cms.inethotspot.ui

import com.cms.inethotspot.data.DeviceOnu

internal suspend fun setDeviceWifiRefresh(model: MainViewModel, refreshed: DeviceOnu?) {
    model.deviceOnu = refreshed
}
