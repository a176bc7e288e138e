/*
 * Checks the view model's stored host, port and credentials by connecting, logging in and
 * disconnecting, returning true only when both connect and login succeed.
 */
package com.cms.inethotspot.ui

import com.cms.inethotspot.data.MikrotikConnection

class TestServerChecker(private val viewModel: MainViewModel) {
    suspend operator fun invoke(): Boolean {
        return try {
            val conn = MikrotikConnection(viewModel.mikrotikHost, viewModel.mikrotikPort)
            val connected = conn.connect()

            if (connected) {
                val loggedIn = conn.login(viewModel.mikrotikUser, viewModel.mikrotikPass)
                // Disconnects before the result is returned.
                conn.disconnect()
                connected && loggedIn
            } else {
                conn.disconnect()
                false
            }

        } catch (e: Exception) {
            // Any exception is reported as a failed check, not thrown.
            false
        }
    }
}
