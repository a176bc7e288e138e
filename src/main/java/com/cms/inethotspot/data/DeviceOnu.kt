/*
 * Holds a device identifier plus optional model, signal, Wi-Fi and client-count values, each
 * defaulting to null.
 */
package com.cms.inethotspot.data

data class DeviceOnu(
    val deviceId: String,
    val model: String? = null,
    val rxPower: Double? = null,
    val ssid: String? = null,
    val wifiPassword: String? = null,
    val connectedClients: Int? = null
)
