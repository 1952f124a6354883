// Stand-in for the payments server that validates Catappult purchases: an HTTP server on
// 127.0.0.1 that reads the JSON the billing posts and answers from it. A purchase is valid only
// when its token is one the billing client stand-in sold for that productId.
package payments

import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class PaymentsServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The validation requests received, as sent. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            requests.add(request)
            val productId = request.getJSONObject("productParams").getString("productId")
            val soldSku = AppcoinsBillingClient.sold[request.optString("purchaseToken")]
            val answer = JSONObject().put("valid", soldSku == productId)
            if (soldSku == null) {
                answer.put("reason", "unknown purchase token")
            } else if (soldSku != productId) {
                answer.put("reason", "purchase token is for $soldSku, not $productId")
            }
            val body = answer.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
