// The library's example: an app's part of one conversation, against the stand-in chat service in
// stubs/, with Robolectric as the Android host. Run it with: mvn -B -q test -Dtest=ChatExample
package asia.aijh.dispatch.example

import asia.aijh.dispatch.AIChainClient
import asia.aijh.dispatch.AIChainError
import asia.aijh.dispatch.ConfigCallback
import asia.aijh.dispatch.ConnectionCallback
import asia.aijh.dispatch.EventListener
import asia.aijh.dispatch.SessionConfig
import asia.aijh.dispatch.TTSConfig
import asia.aijh.dispatch.idleUntil
import asia.aijh.dispatch.stub.ChatServiceStandIn
import java.util.Collections
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatExample {
    /** Prints how a connect or setConfig ended. */
    private class Step(private val name: String) : ConnectionCallback, ConfigCallback {
        @Volatile var done = false

        override fun onSuccess() {
            println("$name: success")
            done = true
        }

        override fun onError(error: AIChainError) {
            println("$name: error ${error.code} ${error.message}")
            done = true
        }
    }

    @Test
    fun conversation() {
        val service = ChatServiceStandIn("demo-app", "demo-key")
        service.start()
        val client = AIChainClient.Builder()
            .appId("demo-app").appKey("demo-key").host(service.host).sn("device-1")
            .build()
        println("AIChainClient ${AIChainClient.getVersion()}")

        // Each event is printed as the main Looper delivers it; a turn is over at cid_end or interrupted.
        val finished = Collections.synchronizedSet(mutableSetOf<Any?>())
        val events = listOf(
            "connecting", "session.created", "session.configed", "stt.result", "nlu.answer", "tts.audio",
            "event.cid_end", "event.interrupted", "close"
        )
        for (event in events) {
            client.on(event, object : EventListener {
                override fun onEvent(vararg args: Any?) {
                    println("  $event: ${args.joinToString()}")
                    // args[0] is the turn's cid, so finished holds each cid whose turn has ended
                    // by either event.
                    if (event == "event.cid_end" || event == "event.interrupted") finished.add(args[0])
                }
            })
        }

        val connected = Step("connect")
        client.connect(connected)
        // connect must finish first: setConfig before a session is expected to fail with 10001.
        idleUntil { connected.done }
        val configured = Step("setConfig")
        client.setConfig(SessionConfig(mode = "half_duplex", tts = TTSConfig(enable = true)), configured)
        idleUntil { configured.done }

        val text = client.sendText("What is the weather like?")
        println("sendText -> cid $text")
        idleUntil { text in finished }

        client.sendTextStream("Tell me ", false)
        val streamed = client.sendTextStream("a joke", true)
        println("sendTextStream -> cid $streamed")
        idleUntil { streamed in finished }

        val audio = client.sendAudio("Play some music".toByteArray())
        println("sendAudio -> cid $audio, then cancel")
        // Cancelled at once, the turn may end by event.interrupted or by event.cid_end, and the
        // wait accepts either.
        client.cancel()
        idleUntil { audio in finished }

        client.disconnect()
        idleUntil { !client.isConnected }
        println("state ${client.connectionState}")
        service.shutdown()
    }
}
