package com.example.routeros

import com.cms.inethotspot.Stubs
import com.cms.inethotspot.data.MikrotikConnection
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The RouterOS API client against the RouterOS stand-in.
class RouterOsApiTest {
    @After fun stopStubs() = Stubs.stopAll()

    private fun connected() = RouterOsApi().apply { assertTrue(connect("127.0.0.1", 8728, false, 5000)) }

    @Test
    fun loginAndPrintSecretByName() {
        Stubs.routerOs()
        val api = connected()
        assertTrue(api.login("acs", "MIKROTIK_PASSWORD"))
        val rows = api.comm("/ppp/secret/print", mapOf("?name" to "budi@isp.example")) as List<*>
        val secret = rows.single() as Map<*, *>
        assertEquals("budi@isp.example", secret["name"])
        assertEquals("HOME 20M", secret["profile"])
        assertEquals("10.20.0.11", secret["remote-address"])

        assertFalse(connected().login("acs", "salah"))
    }

    // Words of 127/128 bytes (1- and 2-byte lengths) and 16383/16384 bytes (2- and 3-byte lengths),
    // sent as query words and read back as reply words, through both clients.
    @Test
    fun wordLengthBoundaries() {
        val lengths = listOf(0x7F, 0x80, 0x3FFF, 0x4000)
        // "=comment=" and "?comment=" take 9 bytes of each word
        val rows = lengths.joinToString(",") { """{"name":"s$it","comment":"${"x".repeat(it - 9)}"}""" }
        val data = File.createTempFile("routeros-", ".json").apply { deleteOnExit() }
        data.writeText("""{"users":[{"name":"acs","password":"MIKROTIK_PASSWORD"}],"tables":{"/ppp/secret":[$rows]}}""")
        Stubs.routerOs(data)

        val api = connected()
        assertTrue(api.login("acs", "MIKROTIK_PASSWORD"))
        val conn = MikrotikConnection("127.0.0.1", 1212)
        runBlocking { assertTrue(conn.connect() && conn.login("acs", "MIKROTIK_PASSWORD")) }
        for (length in lengths) {
            val comment = "x".repeat(length - 9)
            val viaApi = (api.comm("/ppp/secret/print", mapOf("?comment" to comment)) as List<*>).single() as Map<*, *>
            assertEquals("s$length", viaApi["name"])
            assertEquals(comment, viaApi["comment"])
            val viaConn = runBlocking { conn.execute("/ppp/secret/print", listOf("?comment=$comment")) }.single()
            assertEquals("s$length", viaConn["name"])
            assertEquals(comment, viaConn["comment"])
        }
        conn.close()
    }

    /** Words (under 128 bytes each) framed as sentences. */
    private fun sentences(vararg words: List<String>) =
        words.flatMap { s -> s.flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0.toByte() }.toByteArray()

    /** A router on a free port that answers each sentence it reads with the next of [replies], then hangs up. */
    private fun scriptedRouter(vararg replies: ByteArray): Int {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            server.use { it.accept() }.use { socket ->
                val input = DataInputStream(socket.getInputStream())
                for (reply in replies) {
                    while (true) { val n = input.read(); if (n <= 0) break; input.skipNBytes(n.toLong()) }
                    socket.getOutputStream().write(reply)
                }
            }
        }.apply { isDaemon = true }.start()
        return server.localPort
    }

    // Replies as a router gives them: attributes on the !done sentence, a challenge login refused with !trap.
    @Test
    fun doneAttributesAndRefusedChallengeLogin() {
        val port = scriptedRouter(
            sentences(listOf("!done", "=ret=*9")),
            sentences(listOf("!re", "=name=iNet-Core"), listOf("!done")),
            sentences(listOf("!done", "=ret=0123456789abcdef0123456789abcdef")),
            sentences(listOf("!trap", "=message=cannot log in"), listOf("!done"))
        )
        val api = RouterOsApi().apply { assertTrue(connect("127.0.0.1", port, false, 5000)) }
        assertEquals("*9", api.comm("/ppp/secret/add", mapOf("name" to "baru@isp.example")))
        assertEquals(listOf(mapOf("name" to "iNet-Core")), api.comm("/system/identity/print"))
        assertFalse(api.login("acs", "salah"))
    }

    // The app's connection: a reply cut off by a dropped connection is an error, not a shorter result.
    @Test
    fun cutOffReplyIsAnError() {
        val cut = sentences(listOf("!re", "=name=budi@isp.example")).dropLast(1) + 20.toByte() + "=profile=HO".toByteArray().toList()
        val conn = MikrotikConnection("127.0.0.1", scriptedRouter(sentences(listOf("!done")), cut.toByteArray()))
        runBlocking {
            assertTrue(conn.connect() && conn.login("acs", "MIKROTIK_PASSWORD"))
            assertEquals(emptyList<Map<String, String>>(), conn.execute("/ppp/secret/print"))
        }
        assertNotNull(conn.lastError)
    }
}
