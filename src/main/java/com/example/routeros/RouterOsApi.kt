package com.example.routeros

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import javax.net.SocketFactory
import javax.net.ssl.SSLSocketFactory

class RouterOsApi {
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    // API connection settings
    var attempts: Int = 5
    var delaySeconds: Long = 3
    var timeoutMsDefault: Int = 5000
    var debug: Boolean = false

    val isConnected: Boolean
        get() = socket?.isConnected == true && socket?.isClosed == false

    /**
     * Connect to the router.
     * @param host IP or hostname
     * @param port default 8728
     * @param useSsl if true, uses SSLSocketFactory (suitable for API-SSL).
     * @param timeoutMs socket timeout
     */
    @Throws(Exception::class)
    fun connect(host: String, port: Int = 8728, useSsl: Boolean = false, timeoutMs: Int = timeoutMsDefault): Boolean {
        close() // close any previous socket
        val socketFactory: SocketFactory? = if (useSsl) SSLSocketFactory.getDefault() else null
        for (attempt in 1..attempts) {
            try {
                socket = when {
                    socketFactory != null -> socketFactory.createSocket() // SSLSocket
                    else -> Socket()
                }
                socket?.soTimeout = timeoutMs
                socket?.connect(InetSocketAddress(host, port), timeoutMs)
                input = socket?.getInputStream()
                output = socket?.getOutputStream()
                if (isConnected) return true
            } catch (ex: Exception) {
                if (debug) ex.printStackTrace()
            }
            try {
                Thread.sleep(delaySeconds * 1000)
            } catch (_: InterruptedException) {}
        }
        return isConnected
    }

    fun disconnect() {
        close()
    }

    private fun close() {
        try { input?.close() } catch (_: Exception) {}
        try { output?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        input = null
        output = null
        socket = null
    }

    // Encode an integer length into the RouterOS API length encoding
    private fun encodeLength(length: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        if (length < 0x80) {
            // 1 byte: 0xxxxxxx
            bos.write(length)
        } else if (length < 0x4000) {
            // 2 bytes: 10xxxxxx xxxxxxxx
            val v = length or 0x8000
            bos.write((v shr 8) and 0xFF)
            bos.write(v and 0xFF)
        } else if (length < 0x200000) {
            // 3 bytes: 110xxxxx xxxxxxxx xxxxxxxx
            val v = length or 0xC00000
            bos.write((v shr 16) and 0xFF)
            bos.write((v shr 8) and 0xFF)
            bos.write(v and 0xFF)
        } else if (length < 0x10000000) {
            // 4 bytes: 1110xxxx xxxxxxxx ...
            val v = length or 0xE0000000.toInt()
            bos.write((v shr 24) and 0xFF)
            bos.write((v shr 16) and 0xFF)
            bos.write((v shr 8) and 0xFF)
            bos.write(v and 0xFF)
        } else {
            // 5 bytes: 11110000 + 32-bit big-endian length
            bos.write(0xF0)
            bos.write((length shr 24) and 0xFF)
            bos.write((length shr 16) and 0xFF)
            bos.write((length shr 8) and 0xFF)
            bos.write(length and 0xFF)
        }
        return bos.toByteArray()
    }

    @Throws(Exception::class)
    private fun writeWord(word: String) {
        val out = output ?: throw IllegalStateException("Not connected")
        val data = word.toByteArray(Charsets.UTF_8)
        out.write(encodeLength(data.size))
        out.write(data)
        if (debug) {
            // Never print the password itself
            val shown = if (word.startsWith("=password=")) "=password=***" else word
            println("<<< [${data.size}] $shown")
        }
    }

    @Throws(Exception::class)
    private fun writeSentence(words: List<String>) {
        for (w in words) writeWord(w)
        // last sentence terminator: zero-length word
        output?.write(0)
        output?.flush()
    }

    @Throws(Exception::class)
    private fun readWord(): String? {
        val inputStream = input ?: throw IllegalStateException("Not connected")
        val first = inputStream.read()
        if (first < 0) return null // connection closed
        val length: Int
        if ((first and 0x80) == 0) {
            length = first
        } else if ((first and 0xC0) == 0x80) {
            val second = inputStream.read()
            length = ((first and 0x3F) shl 8) + (second and 0xFF)
        } else if ((first and 0xE0) == 0xC0) {
            val b2 = inputStream.read()
            val b3 = inputStream.read()
            length = ((first and 0x1F) shl 16) + ((b2 and 0xFF) shl 8) + (b3 and 0xFF)
        } else if ((first and 0xF0) == 0xE0) {
            val b2 = inputStream.read()
            val b3 = inputStream.read()
            val b4 = inputStream.read()
            length = ((first and 0x0F) shl 24) + ((b2 and 0xFF) shl 16) + ((b3 and 0xFF) shl 8) + (b4 and 0xFF)
        } else if (first == 0xF0) {
            val b2 = inputStream.read()
            val b3 = inputStream.read()
            val b4 = inputStream.read()
            val b5 = inputStream.read()
            length = ((b2 and 0xFF) shl 24) + ((b3 and 0xFF) shl 16) + ((b4 and 0xFF) shl 8) + (b5 and 0xFF)
        } else {
            // Unknown/unsupported encoding
            length = 0
        }

        if (length == 0) return "" // zero-length word => sentence terminator or empty

        if (length < 0) throw IOException("Invalid word length: $length")

        // Grow the buffer only as bytes actually arrive
        val chunk = ByteArray(minOf(length, 8192))
        val received = ByteArrayOutputStream(chunk.size)
        var readTotal = 0
        while (readTotal < length) {
            val readNow = inputStream.read(chunk, 0, minOf(chunk.size, length - readTotal))
            if (readNow < 0) break
            received.write(chunk, 0, readNow)
            readTotal += readNow
        }
        val str = String(received.toByteArray(), Charsets.UTF_8)
        if (debug) println(">>> [$readTotal/$length] $str")
        return str
    }

    @Throws(Exception::class)
    private fun readSentence(): List<String> {
        val response = mutableListOf<String>()
        while (true) {
            val w = readWord()
            // readWord returns null on EOF or "" for zero-length word
            if (w == null) {
                // EOF
                break
            }
            response.add(w)
            // The !done sentence may carry attributes (such as ret) up to its zero-length word
            if (w.isEmpty() && "!done" in response) {
                break
            }
        }
        return response
    }

    fun parseResponse(raw: List<String>): Any {
        val response = mutableListOf<Any>()
        var sentence: MutableMap<String, String>? = null
        var lastRet: String? = null

        for (x in raw) {
            // Attributes of the !done sentence (such as ret) are no result row
            if (x == "!done") { sentence = mutableMapOf(); continue }

            if (x == "!re" || x == "!trap" || x == "!fatal") {
                sentence = mutableMapOf()
                response.add(sentence)
                continue
            }

            val parts = x.removePrefix("=").split("=")
            if (parts.size >= 2) {
                val key = parts[0]
                val value = parts.subList(1, parts.size).joinToString("=")
                if (key == "ret") lastRet = value
                if (sentence == null) {
                    sentence = mutableMapOf()
                    response.add(sentence)
                }
                sentence[key] = value
            }
        }

        // If response is empty but we had a 'ret' on a single line, return the ret string
        if (response.isEmpty() && lastRet != null) {
            return lastRet
        }
        return response
    }

    @Throws(Exception::class)
    fun login(username: String, password: String): Boolean {
        if (!isConnected) throw IllegalStateException("Not connected")

        // Try simple login first
        val out = listOf("/login", "=name=$username", "=password=$password")
        writeSentence(out)
        val rawQuick = readSentence()
        if (rawQuick.isNotEmpty()) {
            val ret = rawQuick.mapNotNull {
                if (it.startsWith("=ret=")) it.substringAfter("=ret=") else null
            }.firstOrNull()
            if (!ret.isNullOrEmpty()) {
                // Fallback MD5 challenge method
                try {
                    val retBin = hexStringToByteArray(ret)
                    val md = MessageDigest.getInstance("MD5")
                    val combined = ByteArray(1 + password.toByteArray(Charsets.UTF_8).size + retBin.size)
                    combined[0] = 0x00.toByte()
                    val pwBytes = password.toByteArray(Charsets.UTF_8)
                    System.arraycopy(pwBytes, 0, combined, 1, pwBytes.size)
                    System.arraycopy(retBin, 0, combined, 1 + pwBytes.size, retBin.size)
                    val md5sum = md.digest(combined)
                    val md5Hex = md5sum.joinToString("") { String.format("%02x", it) }
                    val out2 = listOf("/login", "=name=$username", "=response=00$md5Hex")
                    writeSentence(out2)
                    val resp2 = readSentence()
                    // A !trap is a refusal, even though !done follows it
                    return "!trap" !in resp2 && resp2.any { it == "!done" }
                } catch (ex: Exception) {
                    if (debug) ex.printStackTrace()
                    return false
                }
            }
        }
        // Simple login: accepted with !done, refused with a !trap even though !done follows it
        return "!trap" !in rawQuick && rawQuick.any { it == "!done" }
    }

    // helper to convert hex string returned by RouterOS to byte array
    private fun hexStringToByteArray(s: String): ByteArray {
        // Ensure even length
        val hex = if (s.length % 2 == 1) "0$s" else s
        val data = ByteArray(hex.length / 2)
        var i = 0
        while (i < hex.length) {
            val half1 = Character.digit(hex[i], 16)
            val half2 = Character.digit(hex[i + 1], 16)
            data[i / 2] = ((half1 shl 4) + half2).toByte()
            i += 2
        }
        return data
    }

    /**
     * Generic comm function
     * command: e.g. "/ip/address/print" or "/interface/print"
     * args: optional map of parameters (keys without leading '=' ), e.g. mapOf("address" to "203.0.113.4/24")
     * Returns: parsed response (List<Map<String,String>> or String for ret)
     */
    @Throws(Exception::class)
    fun comm(command: String, args: Map<String, String>? = null): Any {
        val words = mutableListOf<String>()
        words.add(command)
        args?.forEach { (k, v) ->
            val key = when {
                k.firstOrNull() == '?' -> "$k=" // query block
                k.firstOrNull() == '~' -> "$k~" // operator case
                else -> "=$k="
            }
            words.add(key + v)
        }
        writeSentence(words)
        val raw = readSentence()
        return parseResponse(raw)
    }
}
