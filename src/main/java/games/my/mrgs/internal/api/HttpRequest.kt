/*
 * Builds and sends one POST over HttpURLConnection. Builder collects the url and body, build
 * checks that both are set, and execute writes the body, checks the status and returns the answer
 * text.
 */
package games.my.mrgs.internal.api

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A POST of [body] to [url]. */
class HttpRequest private constructor(val url: String, val body: Body) {
    /**
     * The private constructor leaves create as the only way to make a Body.
     */
    class Body private constructor(val mediaType: MediaType, val text: String) {
        companion object {
            fun create(mediaType: MediaType, text: String) = Body(mediaType, text)
        }
    }

    class Builder {
        private var url: String? = null
        private var body: Body? = null

        fun url(url: String) = apply { this.url = url }

        fun post(body: Body) = apply { this.body = body }

        /**
         * Throws IllegalArgumentException naming the missing part when url or post was never
         * called; calling either one again replaces the earlier value.
         */
        fun build() = HttpRequest(requireNotNull(url) { "no url" }, requireNotNull(body) { "no body" })
    }

    /** Sends the request, blocking, and returns the answer's text; throws IOException unless the answer is 2xx. */
    fun execute(): String {
        // A malformed address throws MalformedURLException, an IOException, before anything is
        // sent.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", body.mediaType.value)
            // toByteArray encodes as UTF-8, matching the charset in the JSON media type, and use
            // closes the stream once the body is written.
            connection.outputStream.use { it.write(body.text.toByteArray()) }
            // A 404, for example, throws here with the code in the message, and the answer body is
            // never read.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} from $url")
            }
            // Reads the whole answer into memory and decodes it as UTF-8.
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            // Runs both on success and on any throw, so the connection is always released.
            connection.disconnect()
        }
    }
}
