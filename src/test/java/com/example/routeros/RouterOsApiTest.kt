package com.example.routeros

import com.cms.inethotspot.Stubs
import com.cms.inethotspot.data.MikrotikConnection
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Job 16: the RouterOS API client against the RouterOS stand-in.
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
}
