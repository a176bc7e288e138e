package com.cms.inethotspot

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cms.inethotspot.ui.MainViewModel
import java.io.File
import java.util.Collections

/** Starts and stops the stand-ins in stubs/ (python3), one process per script, output kept. */
object Stubs {
    private val processes = mutableMapOf<String, Process>()
    private val logs = mutableMapOf<String, MutableList<String>>()

    fun routerOs(data: File? = null) = start("routeros_stub.py", data)
    fun genieAcs(data: File? = null) = start("genieacs_stub.py", data)

    fun start(script: String, data: File? = null) {
        stop(script)
        val process = ProcessBuilder(listOfNotNull("python3", "stubs/$script", data?.path)).redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        // The stand-in prints its first line once it listens; a failed bind prints a traceback.
        val first = reader.readLine()
        check(first?.contains("stand-in on") == true) { "$script did not start: $first" }
        val log = Collections.synchronizedList(mutableListOf<String>())
        Thread { reader.forEachLine { log += it } }.apply { isDaemon = true }.start()
        processes[script] = process
        logs[script] = log
    }

    fun stop(script: String) {
        processes.remove(script)?.let { it.destroy(); it.waitFor() }
    }

    fun stopAll() = processes.keys.toList().forEach(::stop)

    fun log(script: String): List<String> = logs[script]?.toList() ?: emptyList()

    /** The default data file with [replacements] applied, written where a stand-in can read it. */
    fun data(name: String, vararg replacements: Pair<String, String>): File {
        var text = File("stubs/$name").readText()
        for ((from, to) in replacements) text = text.replace(from, to)
        return File.createTempFile("stub-", ".json").apply { deleteOnExit(); writeText(text) }
    }
}

/**
 * WorkManager as the manifest's InitializationProvider would start it on a device: Robolectric
 * 4.18 installs no manifest providers. Works run on the calling thread; delayed ones wait.
 */
fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    ApplicationProvider.getApplicationContext(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
)

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val AppRule.viewModel: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Types the username on the login screen, taps MASUK. */
fun AppRule.login(user: String) {
    onNodeWithText("Username PPPoE").performTextInput(user)
    onNodeWithText("MASUK").performClick()
}
