/*
 * Holds the state behind the customer screens and runs the network work behind them: picking a
 * router server, testing it, logging a customer in, polling that customer's traffic, and looking
 * up and changing their ONU device. Every public action launches in viewModelScope, does its
 * blocking work on Dispatchers.IO and writes Compose state back on the main dispatcher, so the UI
 * recomposes from these fields. Calling selectServer first copies a ServerConfig into the
 * mikrotik* fields, which every later router call reads. A login is expected to set
 * loggedInCustomer before startRealtimeTrafficPolling, whose loop runs only while that field is
 * non-null and stops after five minutes without a resetInactivityTimer call.
 */
package com.cms.inethotspot.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cms.inethotspot.data.DeviceOnu
import com.cms.inethotspot.data.GenieAcsClient
import com.cms.inethotspot.data.MikrotikConnection
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {
    // JVM property inethotspot.host, bila di-set, menggantikan host semua server (port tetap)
    private fun host(fixed: String): String = System.getProperty("inethotspot.host") ?: fixed

    // Mikrotik Config
    var mikrotikHost by mutableStateOf(host("203.0.113.10"))
    var mikrotikPort by mutableStateOf(1212)
    var mikrotikUser by mutableStateOf("acs")
    var mikrotikPass by mutableStateOf("MIKROTIK_PASSWORD")

    // Predefined server configs (ganti sesuai kebutuhan)
    data class ServerConfig(val host: String, val port: Int, val user: String, val pass: String, val label: String)
    /**
     * Both presets keep their port even when the inethotspot.host property replaces the host;
     * selectServer copies one of them into the editable mikrotik fields, with useLocalServer false
     * selecting dataServer.
     */
    internal val dataServer = ServerConfig(host = host("203.0.113.10"), port = 1212, user = "acs", pass = "MIKROTIK_PASSWORD", label = "3G/4G")
    internal val localServer = ServerConfig(host = host("203.0.113.20"), port = 8728, user = "acs", pass = "MIKROTIK_PASSWORD", label = "WiFi iNet")

    // Selected server toggle (false = data server 3G/4G, true = WiFi local)
    var useLocalServer by mutableStateOf(false)

    // Server health / UI status
    enum class ServerStatus { UNKNOWN, OK, FAIL }
    /**
     * Stays UNKNOWN while a test is running and becomes OK or FAIL only when testServer finishes.
     */
    var serverStatus by mutableStateOf(ServerStatus.UNKNOWN)
    var isTestingServer by mutableStateOf(false)

    // App Status
    var isLoading by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)
    /**
     * Cleared at the start of every customerLogin attempt, so it reflects only the latest attempt.
     */
    var isServerDown by mutableStateOf(false)

    // Inactivity Timer
    private var lastActivityTime = System.currentTimeMillis()
    /**
     * Measured in milliseconds and checked once per polling pass; because a pass waits 5000 ms,
     * the automatic logout can come up to about five seconds after the limit is crossed.
     */
    private val inactivityLimit = 300000 // 5 menit
    /**
     * Kept so a new call to startRealtimeTrafficPolling can cancel the old loop and at most one
     * loop runs.
     */
    private var pollingJob: Job? = null

    // Customer Data
    var pppoeUser by mutableStateOf("")
    /**
     * The polling loop checks this on every pass and stops once it is null.
     */
    var loggedInCustomer by mutableStateOf<PppSecret?>(null)
    var customerProfile by mutableStateOf("")
    var txData by mutableStateOf("0 B")
    var rxData by mutableStateOf("0 B")
    var uptime by mutableStateOf("00:00:00")
    var customerActiveStatus by mutableStateOf(false)

    // Informasi member / paket
    var expirationDate by mutableStateOf<String?>(null)    // 'EXPIRE' (tanggal kadaluarsa, mis. "jan/03/2026" atau ISO)
    var nextMonthDate by mutableStateOf<String?>(null)     // kolom 'next' (mis. "30 Days" atau ISO)
    var customerPrice by mutableStateOf(0)                 // 'PRICE' (number)
    var daysUntilDue by mutableStateOf<Int?>(null)         // dalam hari
    /**
     * Written only by updateDueIndicator, which falls back to "ok" whenever the expiry text cannot
     * be parsed.
     */
    var dueStatus by mutableStateOf("ok")             // "ok", "warning", "expired"

    // GenieACS / Device ONU Data
    var deviceOnu by mutableStateOf<DeviceOnu?>(null)
    var isLoadingDevice by mutableStateOf(false)
    var deviceError by mutableStateOf<String?>(null)
    var isActionInProgress by mutableStateOf(false)

    /**
     * Replaced with a new client on every selectServer call; both choices build it from the same
     * base URL and credentials.
     */
    internal var genieClient = GenieAcsClient("http://${host("192.168.45.3")}:7557", "admin", "GENIEACS_PASSWORD")

    // Public helper for UI to switch server
    fun selectServer(local: Boolean) {
        // The flag is set and the config copied before the ACS client is rebuilt, so anything
        // reading these fields afterwards sees the chosen server.
        useLocalServer = local
        val cfg = if (local) localServer else dataServer
        mikrotikHost = cfg.host
        mikrotikPort = cfg.port
        mikrotikUser = cfg.user
        mikrotikPass = cfg.pass
        configureGenieClientForSelection(local)
        // Reset device data when switching to the data server
        if (!local) deviceOnu = null
    }

    // Test current server quickly and update serverStatus (does a short connect+login attempt)
    fun testServer() {
        // Guards against overlapping tests; a second tap while one is running does nothing.
        if (isTestingServer) return
        isTestingServer = true
        serverStatus = ServerStatus.UNKNOWN
        viewModelScope.launch {
            try {
                // The checker runs on IO and its Boolean result decides between OK and FAIL; any
                // exception it throws is also reported as FAIL.
                val ok = withContext(Dispatchers.IO) { TestServerChecker(this@MainViewModel)() }
                serverStatus = if (ok) ServerStatus.OK else ServerStatus.FAIL
            } catch (e: Exception) {
                serverStatus = ServerStatus.FAIL
            } finally {
                isTestingServer = false
            }
        }
    }

    fun resetInactivityTimer() { lastActivityTime = System.currentTimeMillis() }

    fun customerLogin() {
        val fullUsername = if (pppoeUser.contains("@")) pppoeUser else "$pppoeUser@isp.example"
        // The test account skips the network completely and fills the screen with fixed sample
        // data.
        if (fullUsername == "tester@isp.example") { loginTesting(); resetInactivityTimer(); return }

        // These flags are set on the calling thread before the coroutine starts, so the UI shows
        // the loading state at once.
        isLoading = true
        errorMessage = null
        isServerDown = false

        viewModelScope.launch {
            try {
                // Any exception from the IO work is handed to customerLoginError, and isLoading is
                // cleared in the finally block whether the login succeeded or failed.
                withContext(Dispatchers.IO) { customerLoginCoroutine(this@MainViewModel, fullUsername) }
            } catch (e: Exception) {
                customerLoginError(this@MainViewModel, e)
            } finally {
                isLoading = false
            }
        }
    }

    fun startRealtimeTrafficPolling() {
        // Cancelling first stops two loops from polling the router at the same time.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive && loggedInCustomer != null) {
                // Inactivity check (5 menit)
                if (System.currentTimeMillis() - lastActivityTime > inactivityLimit) {
                    // The customer is cleared on Main because it is Compose state the UI observes;
                    // the loop breaks right after so no further snapshot is taken.
                    withContext(Dispatchers.Main) {
                        // Logout otomatis karena tidak ada aktivitas
                        LoggedInCustomerClearer(this@MainViewModel)()
                    }
                    break
                }

                // Ambil snapshot traffic (selalu dipanggil di IO)
                updateTrafficSnapshot()
                // A five-second pause between snapshots; delay also lets cancellation end the loop
                // here.
                delay(5000)
            }
        }
    }

    private suspend fun updateTrafficSnapshot() {
        // Each snapshot opens and logs in on a new connection, which the finally block closes.
        val conn = MikrotikConnection(mikrotikHost, mikrotikPort)
        try {
            // When connect or login fails, the snapshot is skipped without changing any state, and
            // the loop tries again on its next pass.
            if (!conn.connect() || !conn.login(mikrotikUser, mikrotikPass)) return
            val username = loggedInCustomer?.name ?: ""

            val secrets = conn.execute("/ppp/secret/print", listOf("?name=$username"))
            val active = conn.execute("/ppp/active/print", listOf("?name=$username"))
            val interfaces = conn.execute("/interface/print", emptyList())

            // An empty profile, "00:00:00" uptime and offline status are used when the router
            // returns no matching rows.
            val currentProfile = secrets.firstOrNull()?.get("profile") ?: ""
            val isOnline = active.isNotEmpty()
            val currentUptime = active.firstOrNull()?.get("uptime") ?: "00:00:00"
            // The customer's own interface by its exact name first, a name holding the username only failing that
            val targetIf = interfaces.find { it["name"] == "pppoe-$username" || it["name"] == "<pppoe-$username>" } ?: interfaces.find { it["name"]?.contains(username) == true }

            // All four values are applied together on Main, so the UI never shows part of a
            // snapshot.
            withContext(Dispatchers.Main) {
                // APPLY di Main
                TrafficSnapshotUpdater(this@MainViewModel, currentProfile, isOnline, currentUptime, targetIf)()
            }
        } catch (e: Exception) {
            // swallow — caller/UI akan tetap jalan
        } finally {
            // Exceptions from close are ignored so that they cannot replace the outcome of the
            // snapshot.
            try { conn.close() } catch (_: Exception) {}
        }
    }

    // Helper: parse berbagai format tanggal yang mungkin muncul
    private fun parsePossibleDate(text: String?): LocalDate? {
        // Null or blank text means no known expiry, and updateDueIndicator then reports "ok".
        if (text.isNullOrBlank()) return null
        val fmts = listOf(
            DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("MMM/d/yyyy", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("MMM dd yyyy", Locale.ENGLISH),
            DateTimeFormatter.ISO_LOCAL_DATE
        )
        // Only the first character is uppercased, so a lowercase month abbreviation such as "jan"
        // becomes "Jan" and can match the English MMM patterns.
        val normalized = text.trim().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ENGLISH) else it.toString() }
        // The patterns are tried in order and the first one that parses wins; a parse failure just
        // moves on to the next pattern.
        for (f in fmts) {
            try {
                return LocalDate.parse(normalized, f)
            } catch (_: DateTimeParseException) {
            }
        }

        // Fallback: tanggal berupa angka seperti "01/03/2026" atau "2026-1-3"
        try {
            val parts = normalized.replace("-", "/").split("/")
            if (parts.size == 3) {
                val a = parts[0].toIntOrNull() ?: return null
                val b = parts[1].toIntOrNull() ?: return null
                val c = parts[2].toIntOrNull() ?: return null
                // A part above 31 can only be a year: a year in first place gives year/month/day,
                // otherwise month/day/year, so parts 1, 3 and a four-digit year give month 1, day
                // 3.
                val year = if (a > 31) a else if (b > 31) b else c
                val month = if (year == a) b else a
                val day = if (year == a || year == b) c else b
                return LocalDate.of(year, month, day)
            }
        } catch (_: Exception) {}
        return null
    }

    // Hitung status due berdasarkan expirationDate
    internal fun updateDueIndicator() {
        // Recomputed from expirationDate each time it is called, so it must run again after
        // expirationDate changes.
        val exp = parsePossibleDate(expirationDate)
        if (exp == null) {
            daysUntilDue = null
            dueStatus = "ok"
            return
        }
        val today = LocalDate.now(ZoneId.systemDefault())
        // The result is negative once the expiry is past; expiry tomorrow gives 1.
        val days = ChronoUnit.DAYS.between(today, exp).toInt()
        daysUntilDue = days
        // For example, 2 days left gives "warning", expiry today (0) gives "warning", and
        // yesterday (-1) gives "expired".
        dueStatus = when {
            days < 0 -> "expired"
            days < 3 -> "warning"
            else -> "ok"
        }
    }

    private fun loginTesting() {
        loggedInCustomer = PppSecret(
            id = "*1",
            name = "tester@isp.example",
            profile = "HOME 15M"
        )
        // Isi dummy data pelanggan
        customerProfile = "EXPIRE"
        // Set before updateDueIndicator so that the status is computed from this sample expiry.
        expirationDate = "jan/03/2026"
        updateDueIndicator()
        nextMonthDate = "30 Days"
        customerPrice = 150000
        txData = "23.5 GB"
        rxData = "1.6 GB"
        uptime = "12:45:00"
        customerActiveStatus = true
    }

    private fun configureGenieClientForSelection(useLocal: Boolean) {
        // Base url GenieACS sama untuk kedua pilihan server
        val baseUrl = "http://${host("192.168.45.3")}:7557"
        // The useLocal flag does not change the URL or credentials used here.
        genieClient = GenieAcsClient(baseUrl = baseUrl, username = "admin", password = "GENIEACS_PASSWORD")
    }

    // Lookup device by PPPoE username
    fun fetchDeviceByPppoe(pppoeUsername: String) {
        if (pppoeUsername.isBlank()) return
        fetchONUDetail(listOf(pppoeUsername))
    }

    // Lookup device ONU: identitas dicoba berurutan, berhenti di perangkat pertama yang ditemukan
    fun fetchONUDetail(candidates: List<String>) {
        isLoadingDevice = true
        deviceError = null
        viewModelScope.launch {
            try {
                // firstNotNullOfOrNull stops at the first candidate that returns a device, so
                // later candidates are never queried; an exception from any candidate aborts the
                // whole search.
                val dev = withContext(Dispatchers.IO) { candidates.firstNotNullOfOrNull { fetchDeviceByPppoeDevice(this@MainViewModel, it) } }
                deviceOnu = dev
                // The error message lists every candidate that was tried.
                if (dev == null) deviceError = "Perangkat tidak ditemukan untuk ${candidates.joinToString()}"
            } catch (e: Exception) {
                deviceError = "Error: ${e.localizedMessage}"
                deviceOnu = null
            } finally {
                isLoadingDevice = false
            }
        }
    }

    // GenieACS sama untuk kedua pilihan server
    fun fetchONUDetailLocal(candidates: List<String>) = fetchONUDetail(candidates)

    // Reboot device
    fun rebootDevice(deviceId: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            isActionInProgress = true
            try {
                // The callback runs back on the launching dispatcher after the IO work, with a
                // message only when the reboot failed.
                val ok = withContext(Dispatchers.IO) { rebootDeviceOk(this@MainViewModel, deviceId) }
                onResult(ok, if (ok) null else "Reboot gagal")
            } catch (e: Exception) {
                onResult(false, e.localizedMessage)
            } finally {
                isActionInProgress = false
            }
        }
    }

    // Ganti SSID/PASSWORD, lalu refresh device bila sukses
    fun setDeviceWifi(deviceId: String, ssid: String, password: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            isActionInProgress = true
            try {
                val projection = "_id,InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID," +
                        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.PreSharedKey," +
                        "InternetGatewayDevice.DeviceInfo.ModelName"
                // The device is loaded first with a narrow projection of SSID, key and model name;
                // the WiFi change is attempted only if the device exists.
                val dev = withContext(Dispatchers.IO) { SetDeviceWifiDevLoader(this@MainViewModel, deviceId, projection)() }
                if (dev == null) {
                    onResult(false, "Perangkat tidak ditemukan di server")
                    // Returning here still runs the finally block, so isActionInProgress is
                    // cleared.
                    return@launch
                }
                val ok = withContext(Dispatchers.IO) { SetDeviceWifiApplier(this@MainViewModel, deviceId, ssid, password)() }
                if (ok) {
                    try {
                        // The refreshed device is applied only when the change succeeded; a failed
                        // refresh is ignored and does not change the reported result.
                        val refreshed = withContext(Dispatchers.IO) { SetDeviceWifiRefresher(this@MainViewModel, deviceId)() }
                        if (refreshed != null) withContext(Dispatchers.Main) { setDeviceWifiRefresh(this@MainViewModel, refreshed) }
                    } catch (_: Exception) {
                        // Gagal refresh tidak mengubah hasil perubahan WiFi
                    }
                }
                onResult(ok, if (ok) null else "Gagal ubah SSID/Password")
            } catch (e: Exception) {
                onResult(false, e.localizedMessage)
            } finally {
                isActionInProgress = false
            }
        }
    }

    internal fun formatBytes(bytes: Long): String {
        // Zero and negative counts both print as "0 B".
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // Picks the 1024-based unit: 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06, which
        // truncates to 1, meaning KB.
        val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
        // Prints one decimal using the default locale, so 1536 becomes "1.5 KB" and the decimal
        // separator follows the device settings.
        return String.format("%.1f %s", bytes / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
    }
}
