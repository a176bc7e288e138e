/*
 * Talks to a GenieACS REST API through OkHttp and turns its device JSON into DeviceOnu records.
 * Every request is built by buildRequestBuilder, which joins the base URL and path and adds Basic
 * auth when credentials are set. Each call runs with execute(), so it blocks the calling thread.
 * Reads go from listDevices or getDevice into parseDeviceElementToDeviceOnu, which tries ordered
 * lists of candidate parameter paths through a family of recursive JSON search helpers. Reboot,
 * parameter and task writes report success only from the HTTP status.
 */
package com.cms.inethotspot.data

import android.util.Log
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds no per-device state. Every method builds its request from baseUrl plus an absolute path
 * beginning with '/', so the same instance can serve any device.
 */
class GenieAcsClient(
    private val baseUrl: String,
    private val username: String? = null,
    private val password: String? = null
) {
    /**
     * One OkHttp client is shared by all calls so connections can be reused. It uses the builder's
     * default timeouts.
     */
    private val client = OkHttpClient.Builder().build()
    /**
     * Only parseToJsonElement is called on this instance, so every result stays a generic
     * JsonElement tree rather than a typed object.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val TAG = "GenieAcsClient"

    private fun buildRequestBuilder(path: String): Request.Builder {
        // Drops a single trailing slash so the join does not produce a double slash. For example,
        // "api/" + "/devices" becomes "api/devices". A base ending in "//" still keeps one slash.
        val base = if (baseUrl.endsWith('/')) baseUrl.dropLast(1) else baseUrl
        val url = base + path
        val rb = Request.Builder().url(url)
        // Auth is added only when the username is non-blank and the password is non-null. An empty
        // password is still sent.
        if (!username.isNullOrBlank() && password != null) {
            val credentials = Credentials.basic(username, password)
            rb.header("Authorization", credentials)
        }
        return rb
    }

    // Returns a JsonElement (object or array) of devices
    fun listDevices(limit: Int = 200): JsonElement? {
        // The limit goes into the query string as a plain integer, so the server caps how many
        // devices come back.
        val path = "/devices?limit=$limit"
        val req = buildRequestBuilder(path).get().build()
        // use() closes the response. A non-2xx status or a missing body yields null. Network
        // errors and malformed JSON are not caught here, so they reach the caller.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            return json.parseToJsonElement(body)
        }
    }

    fun getDevice(deviceId: String, projection: String? = null): JsonElement? {
        // With a projection, the device is fetched by a JSON query on _id, so the server returns a
        // list rather than one object. For example, id ABC-1 becomes the URL-encoded text
        // {"_id":"ABC-1"}.
        val path = if (!projection.isNullOrBlank()) {
            val q = URLEncoder.encode("{\"_id\":\"" + deviceId + "\"}", "UTF-8")
            val proj = URLEncoder.encode(projection, "UTF-8")
            "/devices/?query=$q&projection=$proj"
        } else {
            "/devices/" + URLEncoder.encode(deviceId, "UTF-8")
        }
        // Unlike listDevices, every exception becomes null here, so callers cannot tell a network
        // failure from a missing device.
        return try {
            val req = buildRequestBuilder(path).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                json.parseToJsonElement(body)
            }
        } catch (_: Exception) {
            null
        }
    }

    // Try several POST endpoints to reboot ONT. Returns true on first 2xx.
    fun rebootDevice(deviceId: String): Boolean {
        // Four endpoint shapes are tried in this order. The id is URL-encoded in each one, so
        // URLEncoder turns spaces into '+'.
        val candidates = listOf(
            "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request",
            "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/reboot",
            "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/commands",
            "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/rpc/reboot"
        )

        // The loop stops at the first 2xx response. A non-2xx status or any exception moves on to
        // the next candidate. False comes back only after all four fail.
        for (path in candidates) {
            try {
                val rb = buildRequestBuilder(path)
                // The body is picked by a substring of the path. The "/tasks?connection_request"
                // path matches "/tasks" and gets a reboot task. The "/reboot" and "/rpc/reboot"
                // paths get an empty JSON body.
                val body = when {
                    path.contains("/commands") -> "{\"name\":\"reboot\"}".toRequestBody("application/json".toMediaType())
                    path.contains("/tasks") -> "{\"name\":\"reboot\",\"parameterValues\":[]}".toRequestBody("application/json".toMediaType())
                    else -> "".toRequestBody("application/json".toMediaType())
                }
                val req = rb.post(body).build()
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) return true
                }
            } catch (_: Exception) {
                // try next candidate
            }
        }
        return false
    }

    /**
     * Posts a one-element JSON array holding a path and a value. No exception is caught, so
     * network failures reach the caller.
     */
    fun setDeviceParameter(deviceId: String, path: String, value: String): Boolean {
        val endpoint = "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/parameters"
        // JsonPrimitive renders quoted, escaped JSON strings
        val body = "[{\"path\":" + JsonPrimitive(path) + ",\"value\":" + JsonPrimitive(value) + "}]"
        // Returns only whether the status was 2xx. The response body is never read.
        val req = buildRequestBuilder(endpoint).post(body.toRequestBody("application/json".toMediaType())).build()
        client.newCall(req).execute().use { resp ->
            return resp.isSuccessful
        }
    }

    // Send an arbitrary GenieACS task JSON (e.g., setParameterValues) and trigger connection request
    fun sendTask(deviceId: String, taskJson: String): Boolean {
        // Uses the same tasks endpoint as the first reboot candidate.
        val path = "/devices/" + URLEncoder.encode(deviceId, "UTF-8") + "/tasks?connection_request"
        val rb = buildRequestBuilder(path)
        // taskJson is sent exactly as given. It is not parsed or checked, so a malformed task is
        // reported only through a non-2xx status.
        val req = rb.post(taskJson.toRequestBody("application/json".toMediaType())).build()
        client.newCall(req).execute().use { resp ->
            return resp.isSuccessful
        }
    }

    // Convenience: set Wi-Fi SSID and PreSharedKey using a setParameterValues task
    fun setWifiAndPasswordUsingTasks(deviceId: String, ssid: String, pass: String): Boolean {
        // Builds a GenieACS setParameterValues task whose values are [path, value] pairs. Both
        // paths are fixed to WLANConfiguration.1, and both values pass through jsonEscape so
        // quotes and backslashes cannot break the JSON.
        val task = "{\"name\":\"setParameterValues\",\"parameterValues\":[[\"InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID\",\"${jsonEscape(ssid)}\"],[\"InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.PreSharedKey\",\"${jsonEscape(pass)}" + "\"]]}"
        return sendTask(deviceId, task)
    }

    // Escapes a value for use inside a JSON string literal (without the surrounding quotes)
    private fun jsonEscape(s: String): String {
        // JsonPrimitive serialises the string as a quoted, escaped JSON literal, and the outer
        // quotes are then cut off. For example, a"b becomes "a\"b" and then a\"b.
        val quoted = JsonPrimitive(s).toString()
        return quoted.substring(1, quoted.length - 1)
    }

    // Search devices for matching PPPoE username and extract ONU info
    fun lookupDeviceByPppoe(pppoeUsername: String): DeviceOnu? {
        // Only the first 500 devices the server returns are searched. An exception from
        // listDevices is not caught here.
        val el = listDevices(500) ?: return null
        // handle array/object
        val arr = when (el) {
            is JsonArray -> el
            is JsonObject -> JsonArray(listOf(el))
            else -> return null
        }
        // The first device with an exact PPPoE match wins. An exception from one device is
        // swallowed, so a malformed entry does not stop the scan.
        for (item in arr) {
            try {
                if (containsPppoeExact(item, pppoeUsername)) {
                    return parseDeviceElementToDeviceOnu(item)
                }
            } catch (_: Exception) { }
        }
        return null
    }

    /**
     * Entries are tried in list order, and the first one that yields a value wins. In
     * parseDeviceElementToDeviceOnu, the matching vendor list is placed ahead of the generic one.
     */
    private val fiberhomeOpticalCandidates = listOf(
        "RXPower",
        "RX_POWER",
        "Optical.RX",
        "Optical.RxPower",
        "",
        "",
        "",
        "X_FH_Optical_RxPower",
        "",
        "",
        "virtual.optical.rx"
    )

    private val huaweiOpticalCandidates = listOf(
        "",
        "",
        "",
        "",
        "",
        ""
    )

    private val zteOpticalCandidates = listOf(
        "",
        "",
        "",
        "",
        ""
    )

    /**
     * These full TR-069 paths are tried first as exact dotted paths. Their last segments, such as
     * SSID or Name, then serve as leaf and suffix fallbacks.
     */
    private val zteSsidCandidates = listOf(
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.Name",
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.SSID",
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.Name",
        "Device.WiFi.SSID.1.SSID",
        "wifi.ssid",
        "SSID",
        "Name"
    )

    private val ztePassCandidates = listOf(
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.KeyPassphrase",
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.KeyPassphrase",
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey",
        "Device.WiFi.AccessPoint.1.Security.Password",
        "wifi.password",
        "KeyPassphrase",
        "PreSharedKey"
    )

    private val genericOpticalCandidates = listOf(
        "RXPower",
        "RxPower",
        "optical.rx",
        "optical_power",
        "rxPower",
        "rx_power",
        "",
        ""
    )

    /**
     * These names are matched as exact dotted paths, as leaf keys anywhere in the tree, and as
     * dot-separated key segments through findParameterBySuffix.
     */
    private val associatedCountCandidates = listOf(
        "AssociatedDeviceNumberOfEntries",
        "AssociatedDeviceNumber",
        "AssociatedDevices",
        "AssociatedDeviceCount",
        "NumberOfAssociatedDevices",
        "AssociatedClients",
        "Device.WiFi.AccessPoint.1.AssociatedDeviceNumberOfEntries",
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.AssociatedDeviceNumberOfEntries"
    )
    /**
     * The last entry ends with a dot. findElementByDottedPath skips the empty final segment, so
     * that entry resolves to the same element as the first path.
     */
    private val associatedArrayCandidates = listOf(
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.AssociatedDevice",
        "Device.WiFi.AccessPoint.1.AssociatedDevice",
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.2.AssociatedDevice",
        "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.AssociatedDevice."
    )

    // Parse a single device JSON element into DeviceOnu (used by lookup and getDeviceOnu)
    private fun parseDeviceElementToDeviceOnu(item: JsonElement): DeviceOnu {
        // A device with no recognisable id is still returned, with the id "unknown".
        val deviceId = findFirstStringByKeys(item, listOf("_id", "", "deviceId", "_deviceId", "DeviceID.ID")) ?: "unknown"

        // May be null. It is used only for logging and the returned record.
        val model = findFirstStringByKeys(item, listOf(
            "InternetGatewayDevice.DeviceInfo.ModelName",
            "Device.DeviceInfo.ModelName",
            "DeviceInfo.ModelName",
            "Device.Model",
            "DeviceID.ProductClass"
        ))

        // try to read manufacturer for vendor-specific heuristics
        val manufacturer = findFirstStringByKeys(item, listOf("DeviceID.Manufacturer", "InternetGatewayDevice.DeviceInfo.Manufacturer", "Device.Manufacturer"))?.lowercase()

        // choose optical candidate list based on manufacturer
        val opticalList = when {
            // manufacturer was lowercased, so this match ignores case. The vendor list comes first
            // and the generic list is appended, so vendor paths take precedence. A null
            // manufacturer falls to the generic list.
            manufacturer?.contains("fiberhome") == true -> fiberhomeOpticalCandidates + genericOpticalCandidates
            manufacturer?.contains("") == true -> huaweiOpticalCandidates + genericOpticalCandidates
            manufacturer?.contains("") == true -> zteOpticalCandidates + genericOpticalCandidates
            else -> genericOpticalCandidates
        }

        val rx = findFirstStringByKeys(item, opticalList) ?: findParameterBySuffix(item, opticalList)
        val rxNum = rx?.toDoubleOrNull()

        // Wi-Fi SSID/passphrase heuristics (including vendor-specific paths)
        val defaultSsidCandidates = listOf(
            "SSID",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
            "ssid"
        )

        // The duplicate entries only repeat a lookup; they do not change which value is found.
        val defaultPassCandidates = listOf(
            "KeyPassphrase",
            "PreSharedKey.1.KeyPassphrase",
            "PreSharedKey.1.KeyPassphrase",
            "PreSharedKey.1.PreSharedKey",
            "PreSharedKey",
            "KeyPassphrase"
        )

        val ssidCandidates = if (manufacturer?.contains("") == true) zteSsidCandidates else defaultSsidCandidates
        val passCandidates = if (manufacturer?.contains("") == true) ztePassCandidates else defaultPassCandidates

        // Uses the same two-stage search as the optical value: exact paths and leaf keys first,
        // then strict suffix matching.
        val ssid = findFirstStringByKeys(item, ssidCandidates) ?: findParameterBySuffix(item, ssidCandidates)
        val wifiPass = findFirstStringByKeys(item, passCandidates) ?: findParameterBySuffix(item, passCandidates)

        // Debug: if any of the three important fields are missing log which ones
        if (rxNum == null || ssid.isNullOrBlank() || wifiPass.isNullOrBlank()) {
            // Logs only flags for which of the three fields is missing, not the values themselves.
            Log.d(TAG, "device=$deviceId manufacturer=$manufacturer model=$model -- missing rx=${rxNum==null} ssid=${ssid.isNullOrBlank()} pass=${wifiPass.isNullOrBlank()}")
        } else {
            // On success it logs the optical value and SSID, and leaves the passphrase out.
            Log.d(TAG, "device=$deviceId found rx=$rxNum ssid=$ssid")
        }

        // Attempt to extract number of associated clients using several candidate parameter paths
        // and, if necessary, try to detect array-based 'AssociatedDevice' entries and collect
        // unique MAC addresses to estimate number of client devices.
        var associated: Int? = null

        // Each entry is matched as a dot-separated key segment by keyMatchesStrict.
        val macSuffixes = listOf("AssociatedDeviceMACAddress", "MACAddress", "MAC", "HwAddress", "Mac")

        // For an array, each entry is searched for a MAC. For an object, each value is searched,
        // which covers instance maps keyed "1", "2" and so on. The set removes duplicates. For
        // example, two instances both holding AA:BB:CC:DD:EE:FF count as one MAC, aabbccddeeff.
        fun extractMacsFromElement(el: JsonElement?): Set<String> {
            val s = mutableSetOf<String>()
            if (el == null) return s
            if (el is JsonArray) {
                for (entry in el) {
                    var mac = findParameterBySuffix(entry, macSuffixes)
                    if (mac == null) mac = extractStringValue(entry)
                    normalizeMac(mac)?.let { s.add(it) }
                }
            } else if (el is JsonObject) {
                for ((_, v) in el) {
                    var mac = findParameterBySuffix(v, macSuffixes)
                    if (mac == null) mac = extractStringValue(v)
                    normalizeMac(mac)?.let { s.add(it) }
                }
            }
            return s
        }

        // The whole client-count step sits inside a try, so a failure leaves associated as null
        // and logs a warning instead of failing the parse.
        try {
            // 1) Prefer count parameters first
            val assocStr = try { findParameterBySuffix(item, associatedCountCandidates) } catch (_: Exception) { null }
            val assocFallback = assocStr ?: try { findFirstStringByKeys(item, associatedCountCandidates) } catch (_: Exception) { null }
            // Every non-digit character is stripped before parsing. "3" and "3 clients" both give
            // 3, while an empty or digit-free value gives null. A reported "0" gives 0, which
            // skips MAC counting.
            val assocNum = assocFallback?.filter { it.isDigit() }?.toIntOrNull()
            var associatedCount: Int? = assocNum

            // 2) If no numeric count found, prefer prioritized WLAN AssociatedDevice arrays
            if (associatedCount == null) {
                val macs = mutableSetOf<String>()
                // These two arrays are checked before the wider candidate list. MACs from both are
                // merged into one set.
                val prioritized = listOf(
                    "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.AssociatedDevice",
                    "Device.WiFi.AccessPoint.1.AssociatedDevice"
                )
                for (p in prioritized) {
                    val elx = findElementByDottedPath(item, p)
                    extractMacsFromElement(elx).forEach { macs.add(it) }
                }

                // 3) As a last resort, check other AssociatedDevice array candidates
                if (macs.isEmpty()) {
                    // This list repeats the prioritized paths. The set keeps any overlap from
                    // being counted twice.
                    for (p in associatedArrayCandidates) {
                        val el = findElementByDottedPath(item, p)
                        extractMacsFromElement(el).forEach { macs.add(it) }
                    }
                }

                // When no MACs are found, the count stays null rather than 0, so "unknown" stays
                // distinct from "none connected".
                if (macs.isNotEmpty()) associatedCount = macs.size
            }

            // assign result to outer variable used by DeviceOnu
            associated = associatedCount
        } catch (e: Exception) {
            Log.w(TAG, "failed extracting associated client count for $deviceId", e)
        }

        // The arguments are positional, so their order must match the DeviceOnu constructor.
        return DeviceOnu(deviceId, model, rxNum, ssid, wifiPass, associated)
    }

    // Fetch device by id with a projection that includes common optical, SSID and PreSharedKey candidates
    fun getDeviceOnu(deviceId: String): DeviceOnu? {
        // Joined into the comma-separated projection parameter. Only the listed parameters come
        // back, so a value parsed later must be requested here.
        val projection = listOf(
            "",
            "InternetGatewayDevice.DeviceInfo.ModelName",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.PreSharedKey",
            // common associated-device count parameters
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.AssociatedDeviceNumberOfEntries",
            "Device.WiFi.AccessPoint.1.AssociatedDeviceNumberOfEntries",
            // also request the WLAN AssociatedDevice arrays (prioritized) so we can count MACs if count parameter isn't reported
            "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.AssociatedDevice",
            "Device.WiFi.AccessPoint.1.AssociatedDevice",
            "InternetGatewayDevice.PON.Optical.RxPower",
            "InternetGatewayDevice.PON.Optical.Rx"
        ).joinToString(",")

        // getDevice already turns every error into null.
        val el = getDevice(deviceId, projection) ?: return null
        // Accepts several response shapes. An object with a non-empty "data" array gives its first
        // element. A list, which the _id query returns, gives its first entry, and an empty list
        // gives null.
        val item: JsonElement? = when (el) {
            is JsonObject -> el["data"].let { if (it is JsonArray && it.isNotEmpty()) it[0] else el }
            is JsonArray -> if (el.isNotEmpty()) el[0] else null
            else -> el
        }
        if (item == null) return null
        return parseDeviceElementToDeviceOnu(item)
    }

    /**
     * Matches by case-insensitive substring under keys containing "pppoe", so a target of user1
     * also matches user10. It then recurses into every value.
     */
    private fun containsPppoe(element: JsonElement, targets: List<String>): Boolean {
        when (element) {
            is JsonObject -> {
                for ((k, v) in element) {
                    if (k.contains("pppoe", ignoreCase = true)) {
                        val s = extractStringValue(v)
                        if (s != null && targets.any { s.contains(it, ignoreCase = true) }) return true
                    }
                    if (k.equals("parameters", ignoreCase = true) && v is JsonObject) {
                        for ((pk, pv) in v) {
                            if (pk.contains("pppoe", ignoreCase = true)) {
                                val s = extractStringValue(pv)
                                if (s != null && targets.any { s.contains(it, ignoreCase = true) }) return true
                            }
                        }
                    }
                    if (containsPppoe(v, targets)) return true
                }
            }
            is JsonArray -> {
                for (item in element) if (containsPppoe(item, targets)) return true
            }
            // A bare value counts only under a PPPoE/user key (checked above), not any value anywhere
            else -> {}
        }
        return false
    }

    // Exact match variant for PPPoE detection - requires the PPPoE value to equal the target string
    private fun containsPppoeExact(element: JsonElement, target: String): Boolean {
        // Any key containing "user" qualifies, which already covers "username". The value is
        // trimmed and compared for equality ignoring case, but the target itself is not trimmed.
        when (element) {
            is JsonObject -> {
                for ((k, v) in element) {
                    if (k.contains("pppoe", ignoreCase = true) || k.contains("username", ignoreCase = true) || k.contains("user", ignoreCase = true)) {
                        val s = extractStringValue(v)
                        if (s != null && s.trim().equals(target, ignoreCase = true)) return true
                    }
                    if (k.equals("parameters", ignoreCase = true) && v is JsonObject) {
                        for ((pk, pv) in v) {
                            if (pk.contains("pppoe", ignoreCase = true) || pk.contains("username", ignoreCase = true) || pk.contains("user", ignoreCase = true)) {
                                val s = extractStringValue(pv)
                                if (s != null && s.trim().equals(target, ignoreCase = true)) return true
                            }
                        }
                    }
                    // The search is depth-first through every value, so the first match in
                    // document order ends it.
                    if (containsPppoeExact(v, target)) return true
                }
            }
            is JsonArray -> {
                for (item in element) if (containsPppoeExact(item, target)) return true
            }
            // A bare value counts only under a PPPoE/user key (checked above), not any value anywhere
            else -> {}
        }
        return false
    }

    // Search a list of candidate paths in the element, return first string found.
    private fun findFirstStringByKeys(element: JsonElement, keys: List<String>): String? {
        // Every exact dotted path is tried before any leaf search. An exact hit on a later key
        // therefore beats a leaf hit on an earlier one.
        for (path in keys) {
            val v = findByDottedPath(element, path)
            if (v != null) return v
        }
        // fallback: try to find any object keys by the leaf name anywhere
        for (path in keys) {
            // The leaf is the text after the last dot.
            // "InternetGatewayDevice.DeviceInfo.ModelName" becomes "ModelName", which is then
            // searched anywhere in the tree.
            val leaf = path.substringAfterLast('.')
            val v = findAnyKey(element, leaf)
            if (v != null) return v
        }
        return null
    }

    // helper: traverse JsonElement by path parts (objects only)
    private fun findByDottedPath(element: JsonElement, path: String): String? {
        // Each dot starts a new object level. "DeviceID.ID" reads obj["DeviceID"]["ID"]. An array
        // on the way, or a key that itself contains dots, ends the walk with null.
        val parts = path.split('.')
        var cur: JsonElement = element
        for (p in parts) {
            cur = when (cur) {
                is JsonObject -> cur[p] ?: return null
                else -> return null
            }
        }
        return jsonString(cur)
    }

    // helper: traverse JsonElement by path parts (objects only) and return the JsonElement (array or object)
    private fun findElementByDottedPath(element: JsonElement, path: String): JsonElement? {
        // Returns the element itself, whether array, object or primitive, for MAC extraction.
        // Empty segments from doubled or trailing dots are skipped.
        val parts = path.split('.')
        var cur: JsonElement = element
        for (p in parts) {
            cur = when (cur) {
                is JsonObject -> when {
                    p.isNotEmpty() -> cur[p] ?: return null
                    else -> cur // empty part: ignore
                }
                else -> return null
            }
        }
        return cur
    }

    // normalize various MAC formats into lowercase hex without separators (12 hex chars)
    private fun normalizeMac(m: String?): String? {
        if (m == null) return null
        val s = m.filter { it.isLetterOrDigit() }.lowercase().replace(Regex(""), "")
        // Only a 12-character hex string is kept. "AA:BB:CC:DD:EE:FF" and "AABB.CCDD.EEFF" both
        // become aabbccddeeff, while shorter values give null.
        return if (s.length == 12 && s.all { it in '0'..'9' || it in 'a'..'f' }) s else null
    }

    /**
     * Key names are compared ignoring case, depth-first. The search stops at the first equal key
     * and returns whatever jsonString gives for it, even null.
     */
    private fun findAnyKey(element: JsonElement, keyName: String): String? {
        when (element) {
            is JsonObject -> {
                for ((k, v) in element) {
                    if (k.equals(keyName, ignoreCase = true)) {
                        return jsonString(v)
                    }
                    val found = findAnyKey(v, keyName)
                    if (found != null) return found
                }
            }
            is JsonArray -> {
                for (item in element) {
                    val found = findAnyKey(item, keyName)
                    if (found != null) return found
                }
            }
            else -> {}
        }
        return null
    }

    /**
     * A JSON null yields the text "null", because JsonNull is a JsonPrimitive.
     */
    private fun jsonString(element: JsonElement): String? {
        return try {
            when (element) {
                is JsonPrimitive -> element.content
                // GenieACS parameter objects hold their value under _value
                is JsonObject -> (element["_value"] as? JsonPrimitive)?.content
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Attempt to extract a reasonable string value from a variety of GenieACS JSON shapes.
     * Checks common containers: primitive, _value, value, data, parameters map, entries array.
     */
    private fun extractStringValue(el: JsonElement?): String? {
        // Checks run in this order: a primitive, then common value fields, then a parameters map,
        // then an entries array. Inside the maps and arrays, the first non-empty result wins.
        try {
            when (el) {
                is JsonPrimitive -> return el.content
                is JsonObject -> {
                    // common fields
                    for (k in listOf("value", "Value", "_value", "_Value", "data", "_data", "val", "_val")) {
                        // Only a primitive counts here. A nested object under one of these keys is
                        // passed over.
                        val v = el[k]
                        if (v is JsonPrimitive) return v.content
                    }
                    // parameters object may map paths -> {_value: ...}
                    val params = el["parameters"]
                    // Each parameter value is read recursively, and the first non-empty one is
                    // returned. Map order therefore decides which value wins.
                    if (params is JsonObject) {
                        for ((_, pv) in params) {
                            val s = extractStringValue(pv)
                            if (!s.isNullOrEmpty()) return s
                        }
                    }
                    // entries object
                    val entries = el["entries"]
                    if (entries is JsonArray) {
                        for (e in entries) {
                            val s = extractStringValue(e)
                            if (!s.isNullOrEmpty()) return s
                        }
                    }
                    // nested under "_value"
                    val nested = el["_value"]
                    if (nested is JsonPrimitive) return nested.content
                    // a "_name" field holds the path itself, not a value
                    return null
                }
                is JsonArray -> {
                    // An array yields its first element that gives a non-empty string.
                    for (e in el) {
                        val s = extractStringValue(e)
                        if (!s.isNullOrEmpty()) return s
                    }
                    return null
                }
                null -> {}
            }
        } catch (_: Exception) { }
        return null
    }

    // Return true if any segment of the key equals the target (case-insensitive) OR the key ends with
    // the target token at a dot boundary.
    private fun keyMatchesStrict(key: String, target: String): Boolean {
        // Both strings are lowercased, then the key is split on dots. Key
        // "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID" matches target "ssid"
        // through its last segment, while "MySSID" does not match.
        val k = key.lowercase()
        val t = target.lowercase()
        // segment match
        val parts = k.split('.')
        if (parts.any { it == t }) return true
        // ends with .token
        if (k.endsWith("." + t)) return true
        return false
    }

    // recursively search for any object key that strictly matches one of the suffixes or other object
    // shapes that expose parameters as `_name`/`_value` entries.
    private fun findParameterBySuffix(element: JsonElement, suffixes: List<String>): String? {
        // The search is depth-first in document order, and at each key every suffix is tried
        // before moving deeper. The first matching key in the tree wins regardless of where its
        // suffix sits in the list, unlike the list-order rule in findFirstStringByKeys.
        when (element) {
            is JsonObject -> {
                for ((k, v) in element) {
                    // check keys strictly (segment match or dot-boundary match)
                    for (s in suffixes) {
                        if (keyMatchesStrict(k, s)) {
                            val candidate = extractStringValue(v)
                            if (!candidate.isNullOrEmpty()) return candidate
                        }

                        // also handle shapes where this object itself has a name/value
                        if (v is JsonObject) {
                            // Handles entries that carry their own parameter name, such as
                            // {"_name":"...SSID","_value":"x"}, under a key that does not match.
                            val possibleName = (v["_name"] ?: v["name"] ?: v["path"] ?: v["_path"])
                            if (possibleName is JsonPrimitive) {
                                val nameStr = possibleName.content
                                for (s2 in suffixes) {
                                    if (keyMatchesStrict(nameStr, s2) || nameStr.lowercase().endsWith("." + s2.lowercase())) {
                                        // prefer _value then value then nested extraction
                                        val candidate = extractStringValue(v["_value"] ?: v["value"] ?: v["val"] ?: v["_val"] ?: v)
                                        if (!candidate.isNullOrEmpty()) return candidate
                                    }
                                }
                            }
                        }
                    }
                    // recursively check this child
                    val res = findParameterBySuffix(v, suffixes)
                    if (res != null) return res
                }
            }
            is JsonArray -> {
                for (item in element) {
                    val res = findParameterBySuffix(item, suffixes)
                    if (res != null) return res
                }
            }
            else -> {}
        }
        return null
    }

    /**
     * Gathers up to limit key names: keys of parameter-like containers, dotted keys, and keys of
     * primitive children, recursing through the tree. Duplicates may appear. If an exception is
     * thrown, the keys gathered so far are still returned.
     */
    private fun collectParameterKeys(element: JsonElement, limit: Int = 200): List<String> {
        val out = mutableListOf<String>()
        fun walk(e: JsonElement) {
            if (out.size >= limit) return
            when (e) {
                is JsonObject -> {
                    // If this object contains a parameters-like blob, enumerate its keys
                    val candidateNames = listOf("parameters", "params", "data", "objects", "values", "entries")
                    for (cn in candidateNames) {
                        val p = e[cn]
                        if (p is JsonObject) {
                            for (k in p.keys) {
                                if (out.size < limit) out.add(k) else return
                            }
                        }
                        if (out.size >= limit) return
                    }

                    // As fallback, collect dotted path keys at this level
                    for ((k, v) in e) {
                        if (k.contains(".") && out.size < limit) out.add(k)
                        // also dive into values for nested objects
                        if (v is JsonObject) {
                            // add keys whose values are primitives
                            for ((ik, iv) in v) {
                                if (iv is JsonPrimitive && out.size < limit) out.add(ik)
                            }
                        }
                        walk(v)
                        if (out.size >= limit) return
                    }
                }
                is JsonArray -> {
                    for (ei in e) {
                        walk(ei)
                        if (out.size >= limit) return
                    }
                }
                else -> {}
            }
        }

        return try {
            walk(element)
            out
        } catch (_: Exception) {
            out
        }
    }

    /**
     * A null string gives an empty result. Longer strings keep their first max characters, then
     * the marker.
     */
    private fun truncateForLog(s: String?, max: Int = 2000): String {
        if (s == null) return ""
        return if (s.length <= max) s else s.substring(0, max) + "...[truncated]"
    }
}
