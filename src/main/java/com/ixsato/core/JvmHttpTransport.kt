/*
 * Runs one exchange over HttpURLConnection: it applies the caller's headers, writes any UTF-8
 * body, then reads the status, body and named headers into an HttpResult, and always disconnects
 * in finally.
 */
package com.ixsato.core

import java.net.HttpURLConnection
import java.net.URI

class JvmHttpTransport : HttpTransport {
    override fun exchange(method: String, url: String, body: String?, headers: Map<String, String>): HttpResult {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = true
            headers.forEach { (key, value) -> conn.setRequestProperty(key, value) }
            if (body != null) {
                conn.doOutput = true
                // A Content-Type set by the caller is kept, because headers are applied first;
                // JSON is only the default when a body is sent.
                if (conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the reply.
            val status = conn.responseCode
            // Non-2xx statuses read errorStream, which can be null; that gives an empty body.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // The status line is reported under a null key; keep only named headers.
            val responseHeaders = conn.headerFields
                .filter { it.key != null && it.key!!.isNotEmpty() }
                .mapKeys { it.key!! }
            return HttpResult(status, text, responseHeaders)
        } finally {
            conn.disconnect()
        }
    }
}
