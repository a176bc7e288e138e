/*
 * Logs a customer in over a MikroTik connection using the model's admin credentials, reads their
 * PPP secret and same-named scheduler, and publishes the profile, billing fields and customer on
 * the main thread before resetting the inactivity timer and starting traffic polling. Each failure
 * sets an error message on the model and returns early.
 */
package com.cms.inethotspot.ui

import com.cms.inethotspot.data.MikrotikConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun customerLoginCoroutine(model: MainViewModel, fullUsername: String) {
    val conn = MikrotikConnection(model.mikrotikHost, model.mikrotikPort)
    if (!conn.connect()) {
        withContext(Dispatchers.Main) { model.isServerDown = true; model.errorMessage = "Koneksi ke server gagal. Layanan sedang gangguan." }
        return
    }
    if (!conn.login(model.mikrotikUser, model.mikrotikPass)) {
        withContext(Dispatchers.Main) { model.errorMessage = "Gagal login ke sistem MikroTik." }
        conn.close(); return
    }

    // Fetch PPPoE secret data for the customer
    val secrets = conn.execute("/ppp/secret/print", listOf("?name=$fullUsername"))
    if (secrets.isEmpty()) {
        withContext(Dispatchers.Main) { model.errorMessage = "Akun $fullUsername tidak ditemukan." }
        conn.close(); return
    }

    val raw = secrets[0]
    // Only the first match is used; a missing profile falls back to default and missing text
    // fields become empty strings.
    val profileName = raw["profile"] ?: "default"
    val customer = PppSecret(
        id = raw[".id"],
        name = raw["name"] ?: "",
        profile = profileName,
        comment = raw["comment"],
        remoteAddress = raw["remote-address"] ?: "",
        caller = raw["caller-id"] ?: ""
    )

    // Fetch scheduler for billing info
    val schedulers = conn.execute("/system/scheduler/print", listOf("?name=$fullUsername"))

    withContext(Dispatchers.Main) {
        model.customerProfile = profileName
        if (schedulers.isNotEmpty()) {
            val onEvent = schedulers[0]["on-event"] ?: ""
            val parts = onEvent.split(",")
            // Comma-separated on-event fields 3, 6 and 8 hold the next-month date, expiration date
            // and price; dots are stripped, so 150.000 becomes 150000, and an unparsable price
            // gives 0.
            if (parts.size >= 9) {
                model.nextMonthDate = parts[3]; model.expirationDate = parts[6]
                model.updateDueIndicator()
                model.customerPrice = parts[8].replace(".", "").toIntOrNull() ?: 0
            }
        }
        model.loggedInCustomer = customer
        model.resetInactivityTimer()
        model.startRealtimeTrafficPolling()
    }
    conn.close()
}
