// A plain stand-in for the voice/text chat service, not the service itself: it speaks the protocol
// that AIChainClient sends and reads, on a loopback port, and echoes each turn back instead of
// recognising, understanding or synthesising speech. For the tests and the example only.
package asia.aijh.dispatch.stub

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ChatServiceStandIn(private val appId: String, private val appKey: String) {
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = open(request)
        }
    }
    private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    @Volatile private var session: WebSocket? = null

    /** The URL of every request that was upgraded, in order. */
    val upgrades: MutableList<HttpUrl> = CopyOnWriteArrayList()
    /** Every message the service received, parsed, in order. */
    val received: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()

    /** When false, session.config goes unanswered, so that a test can answer it itself. */
    @Volatile var answerConfig = true

    /** When true, every upgrade is refused, as by a service that is down. */
    @Volatile var refuse = false

    /** host:port to give the client's Builder. */
    val host: String get() = "${server.hostName}:${server.port}"

    fun start() = server.start()

    fun shutdown() = server.shutdown()

    /** Sends any event to the open session. */
    fun send(event: Map<String, Any?>) {
        session?.sendJson(event)
    }

    /** Closes the open session from the service's side. */
    fun close(code: Int, reason: String) {
        session?.close(code, reason)
    }

    private fun open(request: RecordedRequest): MockResponse {
        if (refuse) return MockResponse().setResponseCode(503)
        val url = request.requestUrl ?: return MockResponse().setResponseCode(404)
        val curtime = url.queryParameter("curtime") ?: ""
        if (url.encodedPath != "/v1/chat/$appId" || url.queryParameter("checksum") != sha256(appKey + curtime)) {
            return MockResponse().setResponseCode(401)
        }
        upgrades.add(url)
        val resumed = url.queryParameter("reconnect") == "true"
        val sid = url.queryParameter("sid")?.takeIf { resumed } ?: UUID.randomUUID().toString()
        return MockResponse().withWebSocketUpgrade(Session(sid))
    }

    private fun WebSocket.sendJson(event: Map<String, Any?>) = send(json.toJson(event))

    private inner class Session(private val sid: String) : WebSocketListener() {
        private val turns = mutableMapOf<String, Turn>()
        private lateinit var socket: WebSocket

        private fun send(event: Map<String, Any?>) = socket.sendJson(event)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            session = webSocket
            send(mapOf("type" to "session.created", "sid" to sid))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = json.fromJson(text) ?: return
            received.add(message)
            val cid = message["cid"] as? String
            when (message["type"]) {
                "session.config" -> if (answerConfig) send(mapOf("type" to "session.configed", "sid" to sid))
                "ping" -> send(mapOf("type" to "pong", "sid" to sid))
                "response.cancel" -> send(mapOf("type" to "event.interrupted", "sid" to sid, "cid" to cid))
                "conversation.user.append" -> append(cid ?: return, message)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }

        private fun append(cid: String, message: Map<String, Any?>) {
            val turn = turns.getOrPut(cid) { Turn() }
            val end = message["endFlag"] == true
            for (item in message["items"] as? List<*> ?: emptyList<Any>()) {
                val fields = item as? Map<*, *> ?: continue
                val data = fields["data"] as? String ?: continue
                if (fields["type"] == "audio") {
                    val heard = String(Base64.getDecoder().decode(data), Charsets.UTF_8)
                    turn.text.append(heard)
                    event("stt.result", cid, mapOf("text" to heard, "action" to "append", "index" to turn.sttIndex++), end)
                } else {
                    turn.text.append(data)
                }
            }
            if (!end) return
            turns.remove(cid)
            val answer = turn.text.toString()
            val chunks = listOf(answer.substring(0, answer.length / 2), answer.substring(answer.length / 2))
            chunks.forEachIndexed { index, chunk ->
                event("nlu.answer", cid, mapOf("answer" to chunk, "index" to index), index == chunks.lastIndex)
            }
            chunks.forEachIndexed { index, chunk ->
                send(mapOf(
                    "type" to "tts.audio", "sid" to sid, "cid" to cid, "index" to index,
                    "last" to (index == chunks.lastIndex), "audioEncoding" to "utf-8",
                    "data" to Base64.getEncoder().encodeToString(chunk.toByteArray())
                ))
            }
            val duration = System.currentTimeMillis() - turn.startedAt
            send(mapOf("type" to "event.cid_end", "sid" to sid, "cid" to cid, "data" to mapOf("totalDuration" to duration)))
        }

        private fun event(type: String, cid: String, data: Map<String, Any?>, last: Boolean) {
            send(mapOf("type" to type, "sid" to sid, "cid" to cid, "data" to data, "last" to last))
        }
    }

    private class Turn {
        val startedAt = System.currentTimeMillis()
        val text = StringBuilder()
        var sttIndex = 0
    }

    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
