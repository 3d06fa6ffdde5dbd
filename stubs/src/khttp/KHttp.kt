// Stand-in for khttp (a Kotlin HTTP library that no registry serves): the top-level get and post
// the code calls, handing on to java.net.HttpURLConnection. post's params go into the URL's query string.
package khttp

import khttp.responses.Response

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

fun get(url: String): Response = request("GET", url, mapOf())

fun post(url: String, params: Map<String, String> = mapOf()): Response = request("POST", url, params)

private fun request(method: String, url: String, params: Map<String, String>): Response {
    val query = params.entries.joinToString("&") {
        URLEncoder.encode(it.key, Charsets.UTF_8) + "=" + URLEncoder.encode(it.value, Charsets.UTF_8)
    }
    val full = if (query.isEmpty()) url else url + (if ('?' in url) "&" else "?") + query
    val connection = URL(full).openConnection() as HttpURLConnection
    connection.requestMethod = method
    try {
        val status = connection.responseCode
        // Error statuses have their body on the error stream, which may be missing.
        val body = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() }
        return Response(status, body ?: ByteArray(0))
    } finally {
        connection.disconnect()
    }
}
