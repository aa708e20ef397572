/*
 * Runs the stub server script under Python, at most once per port, and sends JSON bodies to its
 * panel routes. ensure first probes the port. If nothing answers, it launches the script from the
 * project directory and registers a shutdown hook that stops it. It then polls every 100 ms and
 * fails as soon as the process dies or 15 seconds pass. The port and the Python command come from
 * system properties.
 */
package com.torlanor.player

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Starts the stand-in server of stubs/ on the port the pom reserves, unless one already answers there
// (Robolectric sandboxes may load this object more than once).
object StubServer {
    private val port: String
        get() = System.getProperty("torlanor.stub.port") ?: error("torlanor.stub.port manquant")

    /**
     * Synchronized, so two callers on the same object cannot both find the port silent and launch
     * two processes.
     */
    @Synchronized fun ensure() {
        if (answers()) return
        val root = File(System.getProperty("basedir") ?: System.getProperty("user.dir"))
        val process = ProcessBuilder(System.getProperty("torlanor.python", "python3"), "stubs/server.py", port)
            .directory(root).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (!answers()) {
            check(process.isAlive) { "Le serveur de substitution s'est arrêté." }
            check(System.currentTimeMillis() < deadline) { "Le serveur de substitution ne répond pas." }
            Thread.sleep(100)
        }
    }

    /**
     * Any failure, a refused connection or an unparsable body included, counts as not answering; a
     * running server must return server_id.
     */
    private fun answers() = runCatching { post("/api/maintenance", JSONObject()).has("server_id") }.getOrDefault(false)

    // The JSON answer of a panel route, an error's {"error": ...} included; bearer for the signed-in routes.
    fun post(route: String, body: JSONObject, bearer: String = ""): JSONObject {
        val url = URL("http://127.0.0.1:$port/index.php?r=" + URLEncoder.encode(route, "UTF-8"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 1000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (bearer.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Codes of 400 and above are read from errorStream, so an error body is parsed as JSON
            // instead of throwing.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            return JSONObject(stream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
