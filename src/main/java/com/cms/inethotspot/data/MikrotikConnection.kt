/*
 * Speaks the MikroTik RouterOS API over a plain or TLS socket. connect opens the socket, login
 * authenticates, and execute sends a command sentence and gathers the reply rows. Each request is
 * sent as length-prefixed words ending in a zero byte, and replies are read back the same way
 * until a zero-length word. connect, login and execute hold one mutex, so sentences from
 * concurrent callers do not interleave on the shared streams. A read or write failure closes the
 * socket, so connect is needed again before later commands reach the router.
 */
package com.cms.inethotspot.data

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MikrotikConnection(private val host: String, private val port: Int) {
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout.
     */
    private val timeout = 10000
    private val mutex = Mutex()
    /**
     * Set by failed connects, logins, I/O errors and trap replies, and cleared at the start of
     * connect and login.
     */
    var lastError: String? = null

    suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                // Closes any earlier socket first, so reconnecting does not leave the old streams
                // open.
                disconnectInternal()
                lastError = null
                // API-SSL: the router's certificate must match the host name
                socket = if (port == 8729) (SSLSocketFactory.getDefault().createSocket() as SSLSocket).apply { sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" } } else Socket()
                socket?.connect(InetSocketAddress(host, port), timeout)
                try {
                    socket?.keepAlive = true
                } catch (_: Exception) {}
                socket?.soTimeout = timeout
                input = DataInputStream(socket?.getInputStream())
                output = DataOutputStream(socket?.getOutputStream())
                true
            } catch (e: Exception) {
                lastError = e.message
                safeLogE("MikrotikConnection", "connect failed to $host:$port", e)
                false
            }
        }
    }

    suspend fun login(user: String, pass: String): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                lastError = null
                writeWord("/login", false)
                writeWord("=name=$user", false)
                writeWord("=password=$pass", true)
                val res = readSentence()
                // An empty reply means nothing could be read, so the login fails and the lock is
                // released.
                if (res.isEmpty()) return@withContext false
                if (res[0] == "!done") {
                    // A "!done" reply with a ret word is a challenge for the older login scheme,
                    // while one without it means the plain name and password were accepted.
                    val ret = extractRet(res)
                    if (ret == null) true else performLegacyLogin(user, pass, ret)
                } else false
            } catch (e: Exception) {
                lastError = e.message
                safeLogE("MikrotikConnection", "login failed for $user", e)
                false
            }
        }
    }

    private fun performLegacyLogin(user: String, pass: String, challenge: String): Boolean {
        writeWord("/login", false)
        writeWord("=name=$user", false)
        // The MD5 input is one zero byte, then the password bytes, then the decoded challenge
        // bytes, and the response is "00" followed by the 32-digit hex digest.
        val b = byteArrayOf(0) + pass.toByteArray() + hexToBytes(challenge)
        writeWord("=response=00${md5(b)}", true)
        val r = readSentence()
        return r.getOrNull(0) == "!done"
    }

    suspend fun execute(command: String, params: List<String> = emptyList()): List<Map<String, String>> = withContext(Dispatchers.IO) {
        val results = mutableListOf<Map<String, String>>()
        mutex.withLock {
            try { 
                // Nothing to send without a connected socket
                if (socket == null || !socket!!.isConnected) return@withLock
                // A command with no parameters ends the sentence itself; otherwise only the last
                // parameter adds the zero byte.
                writeWord(command, params.isEmpty())
                params.forEachIndexed { i, p -> writeWord(p, i == params.size - 1) }
                // Reads sentences until "!done", an empty sentence, or a trap or fatal reply,
                // keeping one map per "!re" row.
                while (true) {
                    val words = readSentence()
                    if (words.isEmpty()) break
                    val type = words[0]
                    if (type == "!done") break
                    if (type == "!re") {
                        val m = mutableMapOf<String, String>()
                        // For example, "=comment=a=b" becomes key "comment" with value "a=b",
                        // because only the first "=" after the leading one splits.
                        words.drop(1).forEach { w -> if (w.startsWith("=")) { val p = w.substring(1).split("=", limit = 2); if (p.size == 2) m[p[0]] = p[1] } }
                        results.add(m)
                    }
                    if (type == "!trap" || type == "!fatal") {
                        // For example, "!trap" with "=message=no such command" sets lastError to
                        // "!trap: message=no such command".
                        val msg = words.drop(1).filter { it.startsWith("=") }.map { it.substring(1) }.joinToString(" ")
                        lastError = if (msg.isNotBlank()) "$type: $msg" else type
                        break
                    }
                }
            } catch (e: Exception) { 
                // The error is logged and any rows gathered so far are still returned.
                safeLogE("MikrotikConnection", "Exec error: ${e.message}", e) 
            }
        }
        results
    }

    suspend fun sendHeartbeat(): Boolean = withContext(Dispatchers.IO) {
        try {
            if (socket == null || !socket!!.isConnected) return@withContext false
            // execute takes the mutex itself, and an empty result from a failed or closed
            // connection reports the heartbeat as failed.
            val res = execute("/system/identity/print")
            res.isNotEmpty()
        } catch (e: Exception) {
            lastError = e.message
            false
        }
    }

    private fun writeWord(word: String, terminate: Boolean) { try { val b = word.toByteArray(); encodeLength(b.size); output?.write(b); if (terminate) output?.write(0); output?.flush() } catch (e: Exception) { dropConnection(e) } }
    /**
     * Uses 1 to 5 bytes, with high bits marking the width. For example, 200 is below 0x4000, so it
     * is written as 0x80 then 0xC8.
     */
    private fun encodeLength(len: Int) { when { len < 0x80 -> output?.write(len); len < 0x4000 -> { output?.write((len shr 8) or 0x80); output?.write(len and 0xFF) }; len < 0x200000 -> { output?.write((len shr 16) or 0xC0); output?.write((len shr 8) and 0xFF); output?.write(len and 0xFF) }; len < 0x10000000 -> { output?.write((len shr 24) or 0xE0); output?.write((len shr 16) and 0xFF); output?.write((len shr 8) and 0xFF); output?.write(len and 0xFF) }; else -> { output?.write(0xF0); output?.write((len shr 24) and 0xFF); output?.write((len shr 16) and 0xFF); output?.write((len shr 8) and 0xFF); output?.write(len and 0xFF) } } }
    private fun readSentence(): List<String> {
        val words = mutableListOf<String>()
        try {
            while (true) {
                val l = decodeLength()
                // A zero-length word ends the sentence.
                if (l == 0) break
                val b = ByteArray(l)
                input?.readFully(b)
                words.add(String(b))
            }
        } catch (e: Exception) {
            dropConnection(e)
        }
        return words
    }

    // A failed write or a cut-off reply is an error, and the connection is dropped so no leftover bytes are read later
    private fun dropConnection(e: Exception): Nothing { lastError = e.message ?: e.javaClass.simpleName; disconnectInternal(); throw e }

    /**
     * Reverses encodeLength: 0x80 then 0xC8 gives (0x00 shl 8) or 0xC8 = 200. With no input stream
     * it returns 0, so readSentence yields an empty sentence.
     */
    private fun decodeLength(): Int {
        val inp = input ?: return 0
        var b = inp.read()
        if (b == -1) throw EOFException("Connection closed")
        return when {
            b and 0x80 == 0 -> b
            b and 0xC0 == 0x80 -> ((b and 0x3F) shl 8) or inp.read()
            b and 0xE0 == 0xC0 -> ((b and 0x1F) shl 16) or (inp.read() shl 8) or inp.read()
            b and 0xF0 == 0xE0 -> ((b and 0x0F) shl 24) or (inp.read() shl 16) or (inp.read() shl 8) or inp.read()
            else -> (inp.read() shl 24) or (inp.read() shl 16) or (inp.read() shl 8) or inp.read()
        }
    }
    /**
     * Takes the value after "=ret=", or after "ret=" if that form is absent, and returns null if
     * neither word is present.
     */
    private fun extractRet(s: List<String>): String? { var r = s.find { it.startsWith("=ret=") }; if (r != null) return r.substring(5); r = s.find { it.startsWith("ret=") }; return r?.substring(4) }
    private fun md5(d: ByteArray): String { val m = MessageDigest.getInstance("MD5").digest(d); return m.joinToString("") { "%02x".format(it) } }
    /**
     * Each pair of hex digits becomes one byte, so "0a1b" gives the bytes 10 and 27.
     */
    private fun hexToBytes(h: String): ByteArray = h.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    
    fun disconnect() { disconnectInternal() }

    /**
     * Close errors are ignored, and the fields are nulled so the socket null checks in execute and
     * sendHeartbeat see a disconnected state.
     */
    private fun disconnectInternal() {
        try {
            input?.close()
            output?.close()
            socket?.close()
        } catch (_: Exception) {}
        input = null
        output = null
        socket = null
    }

    private fun safeLogE(tag: String, msg: String, e: Exception?) {
        try {
            Log.e(tag, msg, e)
        } catch (_: Throwable) {
            // Fall back to stdout if the platform Log is unavailable
            try { println("ERROR: $tag: $msg ${e?.message}") } catch (_: Throwable) {}
        }
    }

    fun close() { disconnect() }
}
