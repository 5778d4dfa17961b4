// Stand-in for the host SDK's network layer: sends each request over HTTP to the backend whose base
// URL the system property "belmetor.api.url" gives. Parameters go as a JSON body, or as multipart
// form data with the file for request type 2.
package ai.belmetor.library.networkv2

import ai.belmetor.library.networkv2.request.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class RequestResponse(val responseCode: Int, val responseBody: Any?)

class RateLimitedException(val period: Int) : Exception("Rate limited for $period s")

class NetworkManager {
    fun doRequestOnSameThread(requestType: Int, request: Request, callbacks: Request.Callbacks<RequestResponse, Throwable>) {
        val (response, retryAfter) = try {
            send(requestType, request)
        } catch (e: IOException) {
            callbacks.onFailed(e)
            return
        }
        when {
            response.responseCode == 429 -> callbacks.onFailed(RateLimitedException(retryAfter))
            response.responseCode >= 300 ->
                callbacks.onFailed(IOException("HTTP ${response.responseCode}: ${response.responseBody}"))
            else -> callbacks.onSucceeded(response)
        }
    }

    /** The response and its Retry-After period in seconds (0 without one). */
    private fun send(requestType: Int, request: Request): Pair<RequestResponse, Int> {
        val base = System.getProperty("belmetor.api.url") ?: throw IOException("belmetor.api.url is not set")
        val connection = URL(base.trimEnd('/') + request.endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = request.method
        request.headers.forEach { connection.setRequestProperty(it.key, it.value.toString()) }
        connection.doOutput = true
        if (requestType == 2) {
            val boundary = UUID.randomUUID().toString()
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { out ->
                fun part(disposition: String, type: String?, body: ByteArray) {
                    out.write("--$boundary\r\nContent-Disposition: form-data; $disposition\r\n".toByteArray())
                    type?.let { out.write("Content-Type: $it\r\n".toByteArray()) }
                    out.write("\r\n".toByteArray() + body + "\r\n".toByteArray())
                }
                request.parameters.forEach { part("name=\"${it.key}\"", null, it.value.toString().toByteArray()) }
                request.fileToUpload?.let {
                    part("name=\"${it.key}\"; filename=\"${it.name}\"", it.fileType, File(it.filePath).readBytes())
                }
                out.write("--$boundary--\r\n".toByteArray())
            }
        } else {
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject()
            request.parameters.forEach { body.put(it.key!!, it.value) }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        val text = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
        return RequestResponse(code, text) to (connection.getHeaderField("Retry-After")?.toIntOrNull() ?: 0)
    }
}
