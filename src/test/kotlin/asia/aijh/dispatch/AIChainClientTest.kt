package asia.aijh.dispatch

import android.os.Looper
import android.os.SystemClock
import asia.aijh.dispatch.stub.ChatServiceStandIn
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of ../shared/JOBS.md, through AIChainClient as an app calls it, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class AIChainClientTest {
    private val service = ChatServiceStandIn("app1", "key1")
    /**
     * Tests that need other Builder options rebuild this. stop() disconnects whichever client is
     * current.
     */
    private lateinit var client: AIChainClient

    @Before
    fun start() {
        service.start()
        client = builder().build()
    }

    @After
    fun stop() {
        client.disconnect()
        service.shutdown()
    }

    private fun builder() = AIChainClient.Builder().appId("app1").appKey("key1").host(service.host).sn("sn1")

    /**
     * Waits for the connect callback. Unless config is null, it then sends the config and waits
     * for session.configed. Null leaves the session unconfigured, so no heartbeat runs.
     */
    private fun connect(config: SessionConfig? = SessionConfig(mode = "half_duplex")): Outcome {
        val outcome = Outcome()
        client.connect(outcome)
        idleUntil { outcome.succeeded }
        if (config != null) {
            // session.configed is emitted once the heartbeat is scheduled.
            val configed = Recorder(client, "session.configed")
            client.setConfig(config, Outcome())
            idleUntil { configed.seen.isNotEmpty() }
        }
        return outcome
    }

    private fun received(type: String) = service.received.filter { it["type"] == type }

    /**
     * Moves the paused Looper's clock on by ms and runs what falls due. It does not wait for
     * OkHttp's threads, so only tasks already queued can fire.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits until the main Looper's first or last task falls due in [ms] from now. */
    private fun awaitTaskIn(ms: Long) = idleUntil {
        val looper = shadowOf(Looper.getMainLooper())
        val due = SystemClock.uptimeMillis() + ms
        // Due times are compared exactly. A reconnect queued at uptime T with a 1000 ms delay is
        // due at T + 1000, so awaitTaskIn(1000) holds only once that task is queued from OkHttp's
        // thread. A following advance(1000) is then sure to reach it.
        looper.nextScheduledTaskTime.toMillis() == due || looper.lastScheduledTaskTime.toMillis() == due
    }

    @Test
    fun job1_buildsFromAWebSocketUrlAndTellsItsVersion() {
        assertEquals("1.0.0", AIChainClient.getVersion())
        // Given a full ws URL with a path, the client is expected to keep only host and port and
        // use its own path.
        client = builder().host("ws://${service.host}/any/path").build()
        connect(null)
        assertEquals("/v1/chat/app1", service.upgrades.single().encodedPath)
    }

    @Test
    fun job2_connectOpensASessionOnce() {
        val events = Recorder(client, "connecting", "session.created")
        connect(null)
        val url = service.upgrades.single()
        // The upgrade URL is expected to carry fixed channel and scene values and the Builder's
        // sn.
        assertEquals("published", url.queryParameter("channel"))
        assertEquals("sn1", url.queryParameter("sn"))
        assertEquals("main", url.queryParameter("scene"))
        assertEquals(ConnectionState.CONNECTED, client.connectionState)
        idleUntil { events.of("session.created").isNotEmpty() }
        // The Recorder was registered before connect, so both emissions are seen in order.
        // connecting comes with no arguments, then session.created with the new sid.
        assertEquals(listOf(listOf<Any?>(), listOf<Any?>(client.sid)), events.seen.map { it.second })

        // A second connect while connected is expected to succeed with no new upgrade.
        val again = Outcome()
        client.connect(again)
        idleUntil { again.succeeded }
        assertEquals(1, service.upgrades.size)
    }

    @Test
    fun job2_aRefusedSocketReportsError10010() {
        client = builder().appKey("wrong").autoReconnect(false).build()
        val events = Recorder(client, "error")
        val outcome = Outcome()
        client.connect(outcome)
        idleUntil { outcome.error != null }
        assertEquals(10010, outcome.error!!.code)
        idleUntil { events.of("error").isNotEmpty() }
        assertEquals(10010, events.of("error").single()[0])
        assertEquals(10010, client.connectionInfo.lastError!!.code)
        assertFalse(client.isConnected)
    }

    @Test
    fun job3_setConfigSendsTheConfigWithoutNullsAndNeedsASession() {
        val early = Outcome()
        // Before any session, setConfig is expected to fail with 10001.
        client.setConfig(SessionConfig(), early)
        idleUntil { early.error != null }
        assertEquals(10001, early.error!!.code)

        val events = Recorder(client, "session.configed")
        val config = SessionConfig(mode = "half_duplex", tts = TTSConfig(enable = true))
        connect(config)
        val sent = received("session.config").single()
        assertEquals(client.sid, sent["sid"])
        // Nulls are dropped at every depth, so only mode and tts.enable are sent.
        assertEquals(mapOf("mode" to "half_duplex", "tts" to mapOf("enable" to true)), sent["config"])
        assertEquals(config, client.config)
        idleUntil { events.of("session.configed").isNotEmpty() }
        assertEquals(listOf(client.sid, config), events.of("session.configed").single())
    }

    @Test
    fun job4_sendsUserInputInTurns() {
        // A cid comes back even before a session. The count of five appends below shows this text
        // is never sent.
        assertNotNull(client.sendText("too early"))
        connect()
        assertTrue(received("conversation.user.append").isEmpty())

        val streamed = client.sendTextStream("part ", false)
        // Both stream parts share one cid, and the extend map travels with the final part's item.
        assertEquals(streamed, client.sendTextStream("end", true, mapOf("k" to "v")))
        val audio = client.sendAudio("heard".toByteArray())
        assertNotEquals(streamed, audio)
        client.beginSend()
        val image = client.cid
        assertEquals(image, client.sendImage("img-data", null))
        val msgs = client.sendMsgs(listOf(TextItem(data = "a"), AudioItem(data = "YQ==")))
        // Each send call makes one append: two stream parts, the audio, the image and the two-item
        // sendMsgs. Only the first has endFlag false.
        idleUntil { received("conversation.user.append").size == 5 }

        val appends = received("conversation.user.append")
        assertEquals(listOf(streamed, streamed, audio, image, msgs), appends.map { it["cid"] })
        assertEquals(listOf(false, true, true, true, true), appends.map { it["endFlag"] })
        assertTrue(appends.all { it["sid"] == client.sid })
        assertEquals(listOf(mapOf("type" to "text", "data" to "end", "extend" to mapOf("k" to "v"))), appends[1]["items"])
        assertEquals(listOf(mapOf("type" to "audio", "data" to "aGVhcmQ=")), appends[2]["items"])
        assertEquals(listOf(mapOf("type" to "image", "data" to "img-data")), appends[3]["items"])
        assertEquals(2, (appends[4]["items"] as List<*>).size)
    }

    @Test
    fun job5_streamedResultsArriveInIndexOrder() {
        connect()
        val events = Recorder(client, "stt.result", "nlu.answer", "tts.audio", "welcome.audio")
        val cid = client.sendAudio("hello there".toByteArray())
        idleUntil { events.of("tts.audio").size == 2 }
        // One audio item with endFlag true gives a single stt.result with index 0 and last true.
        assertEquals(listOf(cid, STTAnswerResult("hello there", "append", null, 0), true), events.of("stt.result").single())
        val answers = events.of("nlu.answer")
        assertEquals("hello there", answers.joinToString("") { (it[1] as NLUAnswerResult).answer })
        assertEquals(listOf(false, true), answers.map { it[2] })
        val audio = events.of("tts.audio").map { it[1] as TTSAudioResult }
        assertEquals("hello there", audio.joinToString("") { String(Base64.getDecoder().decode(it.data)) })

        // Index 1, the last one, waits until 0 releases both. The repeated 0 is late and dropped,
        // so exactly d0 and d1 come out.
        for (index in listOf(1, 0, 0)) {
            service.send(mapOf("type" to "welcome.audio", "cid" to "w1", "index" to index, "last" to (index == 1), "data" to "d$index"))
        }
        idleUntil { events.of("welcome.audio").size == 2 }
        assertEquals(listOf("d0", "d1"), events.of("welcome.audio").map { (it[1] as WelcomeAudioResult).data })
        assertEquals(listOf(false, true), events.of("welcome.audio").map { it[2] })
    }

    @Test
    fun job6_otherResultsArriveTyped() {
        connect()
        val events = Recorder(
            client, "nlu.tool_selection", "nlu.tool_execution", "nlu.postprocess", "nlu.rag_retrieval", "nlu.trace",
            "welcome.answer", "event.cid_end", "event.user_speech_started", "event.stt_revocation", "pong"
        )
        fun send(type: String, data: Map<String, Any?>) = service.send(mapOf("type" to type, "cid" to "c1", "data" to data))
        // toolArgs arrives as a JSON string and is expected back as a parsed map.
        send("nlu.tool_selection", mapOf("tool" to "weather", "toolArgs" to "{\"city\":\"Paris\"}", "toolSelectedDuration" to 5))
        send("nlu.tool_execution", mapOf("tool" to "weather", "result" to "sunny", "executionDuration" to 7))
        send("nlu.postprocess", mapOf("content" to "It is sunny"))
        send("nlu.rag_retrieval", mapOf("docSource" to listOf(mapOf("docId" to "d1", "title" to "t", "score" to 0.5, "content" to "c"))))
        send("nlu.trace", mapOf("nluTimeConsuming" to 9, "extend" to mapOf("k" to "v")))
        send("welcome.answer", mapOf("answer" to "hi"))
        send("event.cid_end", mapOf("totalDuration" to 30, "sttDuration" to 1, "nluDuration" to 2, "ttsDuration" to 3))
        // These events carry no data. The expected arguments are the cid alone, then the cid and
        // source, then nothing for pong.
        service.send(mapOf("type" to "event.user_speech_started", "cid" to "c1"))
        service.send(mapOf("type" to "event.stt_revocation", "cid" to "c1", "source" to "vad"))
        service.send(mapOf("type" to "pong"))
        // The assertion below fixes the order of all ten and their parsed types, such as the score
        // 0.5 as a Float.
        idleUntil { events.seen.size == 10 }

        assertEquals(
            listOf(
                listOf("c1", NLUToolSelectionResult("weather", mapOf("city" to "Paris"), 5)),
                listOf("c1", NLUToolExecutionResult("weather", "sunny", null, 7)),
                listOf("c1", NLUPostProcessResult("It is sunny")),
                listOf("c1", NLURAGRetrievalResult(listOf(DocSource("d1", "t", 0.5f, "c")), null)),
                listOf("c1", NLUTraceResult(9, mapOf("k" to "v"), null)),
                listOf("c1", WelcomeAnswerResult("hi", "welcome")),
                listOf("c1", CidEndStats(30, 1, 2, 3)),
                listOf("c1"),
                listOf("c1", "vad"),
                emptyList()
            ),
            events.seen.map { it.second }
        )
    }

    @Test
    fun job6_speechStoppedInFullDuplexEndsTheCurrentCid() {
        // In full_duplex, speech stopped is expected to move the client to a new cid while the
        // spoken one stays active, so cancel still targets it.
        connect(SessionConfig(mode = "full_duplex"))
        client.beginSend()
        val spoken = client.cid
        service.send(mapOf("type" to "event.user_speech_stopped", "cid" to spoken))
        idleUntil { client.cid != spoken }
        client.cancel()
        idleUntil { received("response.cancel").isNotEmpty() }
        assertEquals(spoken, received("response.cancel").single()["cid"])
    }

    @Test
    fun job7_cancelSendsACancelForEachActiveCid() {
        connect()
        val events = Recorder(client, "event.interrupted", "nlu.answer")
        // No cid is active yet, so this cancel is expected to send nothing. c1 becomes active when
        // the service's nlu.answer for it arrives.
        client.cancel()
        service.send(mapOf("type" to "nlu.answer", "cid" to "c1", "data" to mapOf("answer" to "a", "index" to 0)))
        idleUntil { events.of("nlu.answer").isNotEmpty() }
        val before = client.cid

        client.cancel()
        idleUntil { events.of("event.interrupted").isNotEmpty() }
        assertEquals(listOf(listOf<Any?>("c1")), events.of("event.interrupted"))
        assertNotEquals(before, client.cid)
        // c1 is no longer active, so this cancel should send nothing. The text follows on the same
        // socket, so once its append is recorded the cancel list is final.
        client.cancel()
        client.sendText("flush")
        idleUntil { received("conversation.user.append").isNotEmpty() }
        assertEquals(listOf("c1"), received("response.cancel").map { it["cid"] })
    }

    @Test
    fun job8_removedListenersHearNothingAndAThrowingOneStopsNoOther() {
        connect(null)
        val heard = mutableListOf<String>()
        fun listener(name: String) = object : EventListener {
            override fun onEvent(vararg args: Any?) {
                heard.add(name)
            }
        }
        // off(event), removeAllListeners(event) and removeAllListeners() each remove a listener
        // that would otherwise be heard below.
        client.on("nlu.trace", listener("trace"))
        client.off("nlu.trace")
        client.on("welcome.answer", listener("welcome"))
        client.removeAllListeners("welcome.answer")
        client.on("event.interrupted", listener("interrupted"))
        client.removeAllListeners()
        // This listener is registered ahead of kept, and its throw must not stop kept.
        client.on("pong", object : EventListener {
            override fun onEvent(vararg args: Any?) = throw IllegalStateException("listener fault")
        })
        val removed = listener("removed")
        client.on("pong", removed)
        client.on("pong", listener("kept"))
        client.off("pong", removed)

        service.send(mapOf("type" to "nlu.trace", "cid" to "c", "data" to emptyMap<String, Any>()))
        service.send(mapOf("type" to "welcome.answer", "cid" to "c", "data" to emptyMap<String, Any>()))
        service.send(mapOf("type" to "event.interrupted", "cid" to "c"))
        service.send(mapOf("type" to "pong"))
        // The pong is sent last on one socket. By the time kept hears it, any listener of the
        // earlier three events would already be in heard.
        idleUntil { heard.isNotEmpty() }
        assertEquals(listOf("kept"), heard)
    }

    @Test
    fun job9_disconnectAndReconnectByHand() {
        val events = Recorder(client, "close", "reconnecting")
        connect()
        val first = client.sid
        // disconnect is expected to set CLOSED before any Looper run and emit close with 1000. The
        // 5 s advance shows no reconnecting follows.
        client.disconnect()
        assertEquals(ConnectionState.CLOSED, client.connectionState)
        advance(5000)
        assertEquals(listOf(listOf<Any?>(1000, "client disconnect")), events.seen.map { it.second })

        val outcome = Outcome()
        // A manual reconnect opens a new session: a new sid and no reconnect=true query, unlike
        // recovery after a drop.
        client.reconnect(outcome)
        idleUntil { outcome.succeeded }
        assertNotEquals(first, client.sid)
        assertNull(service.upgrades.last().queryParameter("reconnect"))
        // The sleep lets OkHttp's threads queue any stray work before the advance. Afterwards
        // there must still be two upgrades and just one more recorded emission.
        Thread.sleep(200)
        advance(5000)
        assertEquals(2, service.upgrades.size)
        assertTrue(client.isConnected)
        assertEquals(2, events.seen.size)
    }

    @Test
    fun job10_aServerCloseIsRecoveredWithTheSameSid() {
        val events = Recorder(client, "close", "reconnecting", "session.created")
        connect()
        val sid = client.sid
        // Code 1001 from the service is expected to show as close with "abnormal closure" and a
        // reconnect 1000 ms out.
        service.close(1001, "going away")
        awaitTaskIn(1000)
        assertEquals(listOf(1001, "abnormal closure"), events.of("close").single())
        advance(1000)
        idleUntil { events.of("session.created").size == 2 }
        assertEquals(listOf(1, 10), events.of("reconnecting").single())
        assertEquals("true", service.upgrades[1].queryParameter("reconnect"))
        assertEquals(sid, service.upgrades[1].queryParameter("sid"))
        assertEquals(sid, client.sid)
        assertTrue(client.isConnected)
    }

    @Test
    fun job10_heartbeatResumesAfterAReconnectThatSpansAPing() {
        // The 30 s reconnect delay outlasts the 25 s heartbeat. No ping may go out while the
        // socket is down, and pings must resume after the new session.created.
        client = builder().reconnectInterval(30000).build()
        val events = Recorder(client, "session.created")
        connect()
        service.close(1001, "going away")
        awaitTaskIn(30000)
        advance(30000)
        idleUntil { events.seen.size == 2 }
        assertTrue(received("ping").isEmpty())
        advance(25000)
        idleUntil { received("ping").size == 1 }
    }

    @Test
    fun job10_backoffDoublesToItsCapAndStopsAfterTheMaximum() {
        client = builder().reconnectInterval(1000).maxReconnectInterval(3000).maxReconnectAttempts(3).build()
        val events = Recorder(client, "reconnecting")
        connect(null)
        service.shutdown()
        // The delays run 1000, then 2000, then 3000, because doubling to 4000 is capped. Each step
        // shows nothing at delay - 1 ms and the next attempt, with maximum 3, at exactly the
        // delay.
        for ((attempt, delay) in listOf(1 to 1000L, 2 to 2000L, 3 to 3000L)) {
            awaitTaskIn(delay)
            advance(delay - 1)
            assertEquals(attempt - 1, events.seen.size)
            advance(1)
            assertEquals(listOf(attempt, 3), events.of("reconnecting").last())
        }
        // After the third attempt another task falls due 3000 ms out. Yet 60 s on there is no
        // fourth attempt, and the client rests DISCONNECTED.
        awaitTaskIn(3000)
        advance(60000)
        assertEquals(3, events.seen.size)
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
    }

    @Test
    fun job10_aChainThatRanOutLeavesTheNextDropRecovered() {
        client = builder().reconnectInterval(1000).maxReconnectAttempts(1).build()
        val events = Recorder(client, "reconnecting", "error")
        connect(null)
        // refuse makes the one allowed attempt fail with 503, which ends the chain with an error
        // event.
        service.refuse = true
        service.close(1001, "going away")
        awaitTaskIn(1000)
        advance(1000)
        idleUntil { events.of("error").isNotEmpty() }
        awaitTaskIn(2000)
        advance(2000)
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
        service.refuse = false
        // A manual connect and another drop are expected to start a fresh chain at attempt 1 after
        // 1000 ms.
        connect(null)
        service.close(1001, "going away")
        awaitTaskIn(1000)
        advance(1000)
        assertEquals(listOf(1, 1), events.of("reconnecting").last())
        assertEquals(2, events.of("reconnecting").size)
    }

    @Test
    fun job11_pingsEvery25SecondsAfterConfig() {
        val events = Recorder(client, "pong")
        connect(null)
        // Without a config no heartbeat runs, so 25 s pass with no ping.
        advance(25000)
        assertTrue(received("ping").isEmpty())
        connect(SessionConfig())
        advance(24999)
        assertTrue(received("ping").isEmpty())
        advance(1)
        idleUntil { events.of("pong").size == 1 }
        advance(25000)
        idleUntil { events.of("pong").size == 2 }
        assertEquals(2, received("ping").size)
    }

    @Test
    fun job12_aSessionErrorFailsPendingCallbacksAndStopsReconnecting() {
        val events = Recorder(client, "session.error", "reconnecting")
        connect(null)
        service.answerConfig = false
        val outcome = Outcome()
        client.setConfig(SessionConfig(mode = "half_duplex"), outcome)
        idleUntil { received("session.config").isNotEmpty() }
        service.send(mapOf("type" to "session.error", "error" to mapOf("code" to 20002, "message" to "bad config")))
        // The pending setConfig is expected to fail with the error's code and message. The client
        // should drop to DISCONNECTED, clear config, and start no reconnect on a later close.
        idleUntil { outcome.error != null }
        assertEquals(20002, outcome.error!!.code)
        assertEquals("bad config", outcome.error!!.message)
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
        assertEquals(20002, client.connectionInfo.lastError!!.code)
        idleUntil { events.of("session.error").isNotEmpty() }
        assertNull(client.config)

        service.close(1001, "going away")
        Thread.sleep(200)
        advance(60000)
        assertTrue(events.of("reconnecting").isEmpty())
        assertEquals(1, service.upgrades.size)
    }

    @Test
    fun job13_anIdleTimeoutClosesTheClient() {
        val events = Recorder(client, "event.idle_timeout", "close", "reconnecting")
        connect()
        // Idle timeout is expected to make the client close itself with 1000 and "idle timeout",
        // stay CLOSED and not reconnect.
        service.send(mapOf("type" to "event.idle_timeout", "sid" to client.sid, "reason" to "no input"))
        idleUntil { events.seen.size == 2 }
        assertEquals(ConnectionState.CLOSED, client.connectionState)
        assertFalse(client.isConnected)
        assertEquals(
            listOf("event.idle_timeout" to listOf(IdleTimeoutEvent(client.sid, "no input")), "close" to listOf(1000, "idle timeout")),
            events.seen
        )
        Thread.sleep(200)
        advance(60000)
        assertEquals(2, events.seen.size)
    }

    @Test
    fun job14_statusReadsTheLiveValues() {
        assertFalse(client.isConnected)
        // Before connecting, the info holds DISCONNECTED, zero and nulls. After connecting, state,
        // sid, connectedAt and config are expected to be live.
        assertEquals(ConnectionInfo(ConnectionState.DISCONNECTED, null, null, 0, null), client.connectionInfo)
        val config = SessionConfig(mode = "half_duplex")
        connect(config)
        assertTrue(client.isConnected)
        val info = client.connectionInfo
        assertEquals(ConnectionState.CONNECTED, info.state)
        assertEquals(client.sid, info.sid)
        assertNotNull(info.connectedAt)
        assertEquals(config, client.config)
    }
}
