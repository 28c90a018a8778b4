/*
 * Stand-in for the OTP messaging service the app posts to (OtpApiService, POST <base>/send-otp):
 * a small local HTTP server on 127.0.0.1. It takes the OtpRequest JSON {tel, name, email, code},
 * "delivers" the message by printing one line to stdout and recording (tel, code) in [delivered],
 * and answers as OtpResponse. One server per port per JVM: the record lives in a
 * System.getProperties() slot, so class loaders that load this class again (Robolectric sandboxes)
 * reuse the running server and see the same deliveries.
 */
package com.zalvilix.basilissa.stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Vector
import java.util.concurrent.Executors

class OtpServer private constructor(val port: Int, private val log: MutableList<Array<String>>) {

    /** Every message delivered so far on this port, oldest first, as (tel, code). */
    val delivered: List<Pair<String, String>> get() = log.toList().map { it[0] to it[1] }

    companion object {
        const val DEFAULT_PORT = 8089

        /** Starts the server on [port] unless this JVM already runs one there. */
        fun ensureStarted(port: Int = DEFAULT_PORT): OtpServer = synchronized(System.getProperties()) {
            val slot = "basilissa.otp.delivered.$port"
            @Suppress("UNCHECKED_CAST")
            val log = System.getProperties()[slot] as? MutableList<Array<String>>
                ?: Vector<Array<String>>().also { start(port, it); System.getProperties()[slot] = it }
            OtpServer(port, log)
        }

        private fun start(port: Int, log: MutableList<Array<String>>) {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.executor = Executors.newCachedThreadPool { Thread(it, "otp-stand-in").apply { isDaemon = true } }
            server.createContext("/send-otp") { exchange ->
                val request = runCatching {
                    JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                }.getOrNull()
                fun field(name: String) = request?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
                val tel = field("tel")
                val code = field("code")
                val reply = if (tel.isNullOrBlank() || code.isNullOrBlank()) {
                    mapOf("success" to false, "error" to "tel and code are required")
                } else {
                    println("OTP stand-in: code $code for $tel (${field("name") ?: ""})")
                    log.add(arrayOf(tel, code))
                    mapOf("success" to true, "message" to "OTP sent to $tel")
                }
                val body = Gson().toJson(reply).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // Started from a daemon thread, so the server's dispatcher thread is a daemon too.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ensureStarted(args.firstOrNull()?.toInt() ?: DEFAULT_PORT)
            println("OTP stand-in listening on http://127.0.0.1:${server.port}/send-otp")
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
