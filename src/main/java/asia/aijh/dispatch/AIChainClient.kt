/*
 * Manages one WebSocket chat session: the Builder checks the settings, connect() opens a socket
 * whose query carries a checksum from Utils, and the server's session.created message sets sid and
 * answers the connect callback. Sends need that sid, so callers connect first and may then call
 * setConfig, whose confirmation (session.configed) stores the config and starts a 25-second ping.
 * Outgoing items go through sendItems and sendEvent, grouped into turns by a cid from beginSend;
 * cids that may still get replies are kept in activeResponseCids so cancel() can cancel them.
 * Incoming text runs handleMessage, then handleEvent, then one handler per type, which turns
 * fields into result objects; streamed types pass through EventBufferManager before emitEvent
 * posts them to listeners on the main thread. Socket failures and unexpected closes start a
 * reconnect chain on the main Handler with a doubling delay, which disconnect(), an idle timeout
 * or a session.error stop.
 */
package asia.aijh.dispatch

import android.os.Handler
import android.os.Looper
import android.util.Log
import asia.aijh.dispatch.internal.EventBufferManager
import asia.aijh.dispatch.internal.JsonUtils
import asia.aijh.dispatch.internal.Utils
import com.renvora.dispatch.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * AIChain WebSocket SDK 主类
 */
class AIChainClient private constructor(private val builder: Builder) {
    // 配置
    private val appId: String = builder.appId!!
    private val appKey: String = builder.appKey!!
    private val host: String = extractHost(builder.host!!)
    private val channel: String = builder.channel
    private val sn: String = builder.sn!!
    private val scene: String = builder.scene
    private val secure: Boolean = builder.secure || builder.host!!.startsWith("wss://", ignoreCase = true)
    /**
     * A var because handleSessionError sets it to false, which ends reconnecting for the rest of
     * this client's life.
     */
    private var autoReconnect: Boolean = builder.autoReconnect
    private val reconnectInterval: Long = builder.reconnectInterval
    /**
     * Upper bound for the doubled retry delay in startAutoReconnect.
     */
    internal val maxReconnectInterval: Long = builder.maxReconnectInterval
    /**
     * Limit per reconnect chain; startAutoReconnect resets the counter when a chain begins.
     */
    private val maxReconnectAttempts: Int = builder.maxReconnectAttempts
    /**
     * Messages below this level are dropped by log().
     */
    private val logLevel: LogLevel = builder.logLevel

    // 状态
    var sid: String? = null
        /**
         * Set from session.created and kept after a drop, so openWebSocket(true) can send it back
         * as the sid to resume.
         */
        private set
    /**
     * The cid of the turn being built; null until the first send or beginSend, and replaced after
     * every send that ends a turn.
     */
    private var currentInputCid: String? = null
    /**
     * Cids whose replies may still arrive; handlers add to it from the socket thread while callers
     * remove, so every access locks on the set itself.
     */
    private val activeResponseCids: MutableSet<String> = mutableSetOf()
    /**
     * Holds only a config the server has confirmed; setConfig parks its argument in pendingConfig
     * until session.configed arrives.
     */
    var config: SessionConfig? = null
        private set
    private var state: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * Keeps connectedAt and lastError; the connectionInfo getter overlays the live state, sid and
     * attempt count on each read.
     */
    private var currentConnectionInfo: ConnectionInfo = ConnectionInfo(ConnectionState.DISCONNECTED, null, null, 0, null)

    // 网络
    private var webSocket: WebSocket? = null
    /**
     * A read timeout of zero disables OkHttp's read timeout, so a quiet socket stays open and
     * liveness is left to the heartbeat ping.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Callbacks, listeners, the reconnect timer and the heartbeat all run through this main-looper
     * Handler.
     */
    internal val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Serialises encoding and sending, so frames from the caller's thread and from timer tasks go
     * out one at a time.
     */
    private val sendLock = Any()
    /**
     * Event name to listeners; guarded by locking the map, and emitEvent works on a copy.
     */
    private val eventListeners = mutableMapOf<String, MutableList<EventListener>>()

    // 缓冲区
    private val eventBufferManager = EventBufferManager(
        builder.cidBufferTtl,
        { level, msg -> log(LogLevel.valueOf(level), msg) }
    )

    // 回调
    private var sessionCreatedCallback: ConnectionCallback? = null
    /**
     * Only one setConfig waits at a time; a second call before the reply replaces the first
     * callback.
     */
    private var sessionConfigedCallback: ConfigCallback? = null
    /**
     * Moved into config only when session.configed arrives, and dropped on session.error.
     */
    private var pendingConfig: SessionConfig? = null

    // 重连
    internal var reconnectTask: Runnable? = null
    /**
     * Counts tries in the current chain; reset by onOpen, by a new chain and by the chain's
     * success callback.
     */
    internal var reconnectAttempts = 0

    // 心跳
    private var heartbeatTask: Runnable? = null

    companion object {
        /**
         * Taken from the generated BuildConfig at build time.
         */
        private const val SDK_VERSION = BuildConfig.SDK_VERSION

        @JvmStatic
        fun getVersion(): String = SDK_VERSION
    }

    /**
     * Fluent setters each return the same Builder; appId, appKey, host and sn have no default and
     * are checked in build().
     */
    class Builder {
        internal var appId: String? = null
        internal var appKey: String? = null
        internal var host: String? = null
        internal var channel: String = "published"
        internal var sn: String? = null
        /**
         * Sent as the scene query parameter only while it is not blank, so scene("") leaves it
         * out.
         */
        internal var scene: String = "main"
        internal var secure: Boolean = false
        internal var autoReconnect: Boolean = true
        /**
         * With these defaults a chain waits 1000 ms before the first try, then 2000, 4000, 8000,
         * 16000 and 30000 ms, and stops after 10 tries.
         */
        internal var reconnectInterval: Long = 1000
        internal var maxReconnectInterval: Long = 30000
        internal var maxReconnectAttempts: Int = 10
        internal var logLevel: LogLevel = LogLevel.INFO
        /**
         * Passed unchanged to EventBufferManager; 600000 ms is ten minutes.
         */
        internal var cidBufferTtl: Long = 600000

        fun appId(appId: String): Builder {
            this.appId = appId
            return this
        }

        fun appKey(appKey: String): Builder {
            this.appKey = appKey
            return this
        }

        fun host(host: String): Builder {
            this.host = host
            return this
        }

        fun channel(channel: String): Builder {
            this.channel = channel
            return this
        }

        fun sn(sn: String): Builder {
            this.sn = sn
            return this
        }

        fun scene(scene: String): Builder {
            this.scene = scene
            return this
        }

        fun secure(secure: Boolean): Builder {
            this.secure = secure
            return this
        }

        fun autoReconnect(autoReconnect: Boolean): Builder {
            this.autoReconnect = autoReconnect
            return this
        }

        fun reconnectInterval(intervalMs: Long): Builder {
            this.reconnectInterval = intervalMs
            return this
        }

        fun maxReconnectInterval(intervalMs: Long): Builder {
            this.maxReconnectInterval = intervalMs
            return this
        }

        fun maxReconnectAttempts(attempts: Int): Builder {
            this.maxReconnectAttempts = attempts
            return this
        }

        fun logLevel(level: LogLevel): Builder {
            this.logLevel = level
            return this
        }

        fun cidBufferTtl(ttlMs: Long): Builder {
            this.cidBufferTtl = ttlMs
            return this
        }

        /**
         * isNullOrBlank rejects null, empty and whitespace-only values; the client reads these
         * four with !!, so these checks are what keep construction from throwing there.
         */
        fun build(): AIChainClient {
            if (appId.isNullOrBlank()) {
                throw IllegalArgumentException("appId is required")
            }
            if (appKey.isNullOrBlank()) {
                throw IllegalArgumentException("appKey is required")
            }
            if (host.isNullOrBlank()) {
                throw IllegalArgumentException("host is required")
            }
            if (sn.isNullOrBlank()) {
                throw IllegalArgumentException("sn is required")
            }

            return AIChainClient(this)
        }
    }

    private fun extractHost(hostOrUrl: String): String {
        val protocolMatch = Regex("^(?:ws|wss)://([^/]+)", RegexOption.IGNORE_CASE).find(hostOrUrl)
        return protocolMatch?.groupValues?.get(1) ?: hostOrUrl.split("/")[0]
    }

    /**
     * Compares enum ordinals, so it relies on LogLevel declaring its levels from least to most
     * severe; a message passes when its ordinal is at least the configured one.
     */
    internal fun log(level: LogLevel, message: String) {
        if (level.ordinal >= logLevel.ordinal) {
            when (level) {
                LogLevel.DEBUG -> Log.d("AIChainClient", message)
                LogLevel.INFO -> Log.i("AIChainClient", message)
                LogLevel.WARN -> Log.w("AIChainClient", message)
                LogLevel.ERROR -> Log.e("AIChainClient", message)
            }
        }
    }

    /**
     * Success means session.created has arrived, not just an open socket; the callback waits in
     * sessionCreatedCallback until then, or until a failure or session.error.
     */
    fun connect(callback: ConnectionCallback) {
        if (isConnected) {
            mainHandler.post { callback.onSuccess() }
            return
        }

        // A socket that is still opening is kept; its session answers the latest callback.
        if (state == ConnectionState.CONNECTING) {
            sessionCreatedCallback = callback
            return
        }

        // Set before opening so that a second connect() during the handshake takes the branch
        // above instead of opening another socket.
        state = ConnectionState.CONNECTING
        sessionCreatedCallback = callback
        emitEvent("connecting")

        // false leaves out the reconnect and sid parameters, so this asks for a new session.
        openWebSocket(false)
    }

    /**
     * Setting CLOSED first is what stops the old socket from reconnecting: onFailure checks the
     * earlier state, onClosed ignores a socket no longer held, and attemptReconnect ends on
     * CLOSED.
     */
    fun disconnect() {
        state = ConnectionState.CLOSED

        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null

        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null

        eventBufferManager.clearAllBuffersImmediate()

        currentInputCid = null
        synchronized(activeResponseCids) {
            activeResponseCids.clear()
        }

        webSocket?.close(1000, "client disconnect")
        webSocket = null

        // Listeners get close from here, since the released socket's onClosed returns early.
        emitEvent("close", 1000, "client disconnect")
    }

    /**
     * After disconnect() the state is CLOSED, so connect() opens a fresh socket without
     * reconnect=true, starting a new session.
     */
    fun reconnect(callback: ConnectionCallback) {
        disconnect()
        connect(callback)
    }

    /**
     * CONNECTED is set when the socket opens, before session.created, so this can be true while
     * sid is still null.
     */
    val isConnected: Boolean
        get() = state == ConnectionState.CONNECTED && webSocket != null

    val connectionState: ConnectionState
        get() = state

    val connectionInfo: ConnectionInfo
        get() = currentConnectionInfo.copy(
            state = state,
            sid = sid,
            reconnectAttempts = reconnectAttempts
        )

    private fun openWebSocket(reconnect: Boolean) {
        val (checksum, curtime) = Utils.generateChecksum(appKey)
        var query = "channel=$channel&curtime=$curtime&checksum=$checksum&sn=$sn"
        if (scene.isNotBlank()) {
            query += "&scene=$scene"
        }
        if (reconnect && sid != null) {
            query += "&reconnect=true&sid=$sid"
        }

        val protocol = if (secure) "wss" else "ws"
        val url = "$protocol://$host/v1/chat/$appId?$query"

        log(LogLevel.DEBUG, "Connecting to $url")

        val request = Request.Builder().url(url).build()
        // OkHttp calls these listener methods on its own threads, so each result reaches user code
        // through mainHandler.post or emitEvent.
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                log(LogLevel.DEBUG, "WebSocket opened")
                // Any open socket counts as success for the attempt counter, even before the
                // session is created.
                state = ConnectionState.CONNECTED
                reconnectAttempts = 0
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                log(LogLevel.DEBUG, "Recv: $text")
                handleMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                log(LogLevel.ERROR, "WebSocket error: ${t.message}")
                // Kept so that a failure after disconnect(), when state is CLOSED, does not start
                // reconnecting.
                val prevState = state
                state = ConnectionState.DISCONNECTED

                val error = AIChainError(
                    sid = null,
                    cid = null,
                    code = 10010,
                    message = "WebSocket connect failed: ${t.message}"
                )
                currentConnectionInfo = currentConnectionInfo.copy(lastError = error)
                emitEvent("error", error.code, error.message)

                // Taken once; during a reconnect chain this is the chain's own callback, whose
                // onError schedules the next try.
                sessionCreatedCallback?.let { callback ->
                    mainHandler.post { callback.onError(error) }
                    sessionCreatedCallback = null
                }

                // startAutoReconnect returns while a chain is pending, so a failed try inside a
                // chain is handled by the chain's callback and not by a second chain.
                if (autoReconnect && prevState != ConnectionState.CLOSED) {
                    startAutoReconnect()
                }
            }

            // OkHttp calls onClosed only once the client has answered a close frame, so a close
            // that the server starts is answered here.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                log(LogLevel.DEBUG, "WebSocket closed: $code $reason")
                // A socket that disconnect() or reconnect() let go may finish closing after a new
                // one opened; it must not touch the new connection.
                if (webSocket !== this@AIChainClient.webSocket) return
                // Reached only for the current socket; a close that disconnect() started has
                // already set CLOSED and emitted its own close.
                val prevState = state

                if (prevState != ConnectionState.CLOSED) {
                    state = ConnectionState.DISCONNECTED
                    // Any close of the current socket not begun by disconnect(), whatever its
                    // code, is reported here as abnormal.
                    emitEvent("close", code, "abnormal closure")

                    if (autoReconnect) {
                        startAutoReconnect()
                    }
                }
            }
        })
    }

    /**
     * reconnectTask doubles as the marker that a chain is running; delayMs lives in this call and
     * is shared by every try of the chain through the nested function.
     */
    private fun startAutoReconnect() {
        if (reconnectTask != null) return

        var delayMs = reconnectInterval
        reconnectAttempts = 0

        fun attemptReconnect() {
            // Ends the chain when reconnecting was switched off, the client was closed, or the
            // limit was hit; the chain then rests in DISCONNECTED with no pending task.
            if (!autoReconnect || state == ConnectionState.CLOSED || reconnectAttempts >= maxReconnectAttempts) {
                state = ConnectionState.DISCONNECTED
                reconnectTask = null
                return
            }

            // Incremented before the try, so with a limit of 10 the tries are numbered 1 to 10 and
            // the eleventh check ends the chain.
            reconnectAttempts++
            state = ConnectionState.RECONNECTING

            log(LogLevel.DEBUG, "Reconnecting attempt $reconnectAttempts/$maxReconnectAttempts")
            emitEvent("reconnecting", reconnectAttempts, maxReconnectAttempts)

            // handleSessionCreated, onFailure or handleSessionError consume this callback, so each
            // try gets exactly one of onSuccess or onError.
            sessionCreatedCallback = object : ConnectionCallback {
                // Clearing reconnectTask ends the chain, so a later drop can start a new one.
                override fun onSuccess() {
                    reconnectAttempts = 0
                    reconnectTask = null
                    log(LogLevel.DEBUG, "Reconnection successful")
                }

                // Each failed try doubles the wait before the next one, capped by
                // maxReconnectInterval: with 1000 and 30000 the waits run 2000, 4000 … 16000, then
                // 30000.
                override fun onError(error: AIChainError) {
                    log(LogLevel.WARN, "Reconnect attempt $reconnectAttempts failed: ${error.message}")
                    // 指数退避，不超过最大重连间隔
                    delayMs = minOf(delayMs * 2, maxReconnectInterval)
                    reconnectTask = Runnable {
                        attemptReconnect()
                    }
                    mainHandler.postDelayed(reconnectTask!!, delayMs)
                }
            }

            // true asks the server to resume: the query gets reconnect=true and the sid when one
            // is known.
            openWebSocket(true)
        }

        // The first try of a chain waits the base reconnectInterval.
        reconnectTask = Runnable {
            attemptReconnect()
        }
        mainHandler.postDelayed(reconnectTask!!, delayMs)
    }

    /**
     * Only one heartbeat runs at a time; it is started by session.configed and by a session
     * resumed through the reconnect chain, and stops itself once isConnected is false.
     */
    private fun startHeartbeat() {
        if (heartbeatTask != null) return

        val task = object : Runnable {
            override fun run() {
                if (!isConnected) {
                    heartbeatTask = null
                    return
                }
                try {
                    sendEvent(mapOf("type" to "ping"))
                    // Reposts the same object, so removeCallbacks(heartbeatTask) in disconnect()
                    // and handleIdleTimeout cancels the loop.
                    mainHandler.postDelayed(this, 25000)
                } catch (e: Exception) {
                    log(LogLevel.ERROR, "Heartbeat send failed: ${e.message}")
                    if (autoReconnect && state != ConnectionState.CLOSED) {
                        startAutoReconnect()
                    }
                    heartbeatTask = null
                }
            }
        }
        heartbeatTask = task
        mainHandler.postDelayed(task, 25000)
    }

    /**
     * The cid the next send will use, or null before any turn has begun.
     */
    val cid: String?
        get() = currentInputCid

    /**
     * Needs a sid from session.created; the answer comes back as session.configed or
     * session.error, both of which post the callback on the main thread.
     */
    fun setConfig(config: SessionConfig, callback: ConfigCallback) {
        if (sid == null) {
            mainHandler.post { callback.onError(AIChainError(sid = null, cid = null, code = 10001, message = "Not connected")) }
            return
        }

        val configMap = JsonUtils.toMap(config)
        val cleanedConfig = JsonUtils.cleanNulls(configMap)

        val event = mapOf(
            "type" to "session.config",
            "sid" to sid!!,
            "config" to cleanedConfig
        )

        // Stored before sending so that a reply arriving at once on the socket thread finds them.
        sessionConfigedCallback = callback
        pendingConfig = config

        sendEvent(event)
    }

    /**
     * Starts a new turn; sendItems calls it after every send that ends a turn, and cancel() calls
     * it after cancelling.
     */
    fun beginSend() {
        currentInputCid = Utils.buildCid(appId)
    }

    /**
     * Does nothing without a sid or when no cid is active. The set is copied, cancelled and
     * cleared under one lock, so a cid added by a handler meanwhile is either cancelled or kept,
     * never lost half-way.
     */
    fun cancel() {
        if (sid == null) return

        var cidsToCancel: List<String>
        synchronized(activeResponseCids) {
            cidsToCancel = activeResponseCids.toList()
            if (cidsToCancel.isEmpty()) return
            cidsToCancel.forEach { cid ->
                sendEvent(mapOf("type" to "response.cancel", "sid" to sid!!, "cid" to cid))
            }
            activeResponseCids.clear()
        }
        // Buffers are cleared outside the lock so that the set is not held while
        // EventBufferManager works.
        cidsToCancel.forEach { cid -> eventBufferManager.clearBufferImmediate(cid) }

        // The next input gets a fresh cid instead of joining the cancelled turn.
        beginSend()
    }

    @JvmOverloads
    fun sendText(text: String, extend: Map<String, Any>? = null): String? {
        if (currentInputCid == null) {
            beginSend()
        }
        val cid = currentInputCid
        val item = TextItem(data = text, extend = extend)
        sendItems(listOf(item), true)
        return cid
    }

    @JvmOverloads
    fun sendTextStream(text: String, isEnd: Boolean, extend: Map<String, Any>? = null): String? {
        if (currentInputCid == null) {
            beginSend()
        }
        val cid = currentInputCid
        val item = TextItem(data = text, extend = extend)
        sendItems(listOf(item), isEnd)
        return cid
    }

    @JvmOverloads
    fun sendAudio(audioData: ByteArray, extend: Map<String, Any>? = null): String? {
        // Same as a stream chunk that ends the turn.
        return sendAudioStream(audioData, true, extend)
    }

    @JvmOverloads
    fun sendAudioStream(audioData: ByteArray, isEnd: Boolean, extend: Map<String, Any>? = null): String? {
        if (currentInputCid == null) {
            beginSend()
        }
        val cid = currentInputCid
        // Bytes go out as a Base64 string made by Utils.
        val base64 = Utils.encodeBase64(audioData)
        val item = AudioItem(data = base64, extend = extend)
        sendItems(listOf(item), isEnd)
        return cid
    }

    /**
     * The image string is sent as given; extend must be passed, as this method has no JvmOverloads
     * default.
     */
    fun sendImage(imageData: String, extend: Map<String, Any>?): String? {
        if (currentInputCid == null) {
            beginSend()
        }
        val cid = currentInputCid
        val item = ImageItem(data = imageData, extend = extend)
        sendItems(listOf(item), true)
        return cid
    }

    /**
     * All items go in one append event and end the turn.
     */
    fun sendMsgs(items: List<MessageItem>): String? {
        if (currentInputCid == null) {
            beginSend()
        }
        val cid = currentInputCid
        sendItems(items, true)
        return cid
    }

    /**
     * Returns false without sending when there is no sid or no current cid. Each item becomes type
     * and data, plus extend only when it is non-null.
     */
    private fun sendItems(items: List<MessageItem>, endFlag: Boolean): Boolean {
        if (sid == null) {
            log(LogLevel.ERROR, "Cannot send items: not connected")
            return false
        }

        if (currentInputCid == null) {
            log(LogLevel.ERROR, "Cannot send items: no current input CID")
            return false
        }

        val itemMaps = items.map { item ->
            val map = mutableMapOf<String, Any?>("type" to item.type, "data" to item.data)
            item.extend?.let { map["extend"] = it }
            map
        }

        val event = mapOf(
            "type" to "conversation.user.append",
            "sid" to sid!!,
            "cid" to currentInputCid!!,
            "items" to itemMaps,
            "endFlag" to endFlag
        )

        // sendEvent does nothing when no socket is held, so the steps below still run after a
        // dropped connection.
        sendEvent(event)

        // Ending a turn marks its cid as awaiting replies, so cancel() can reach it, then opens a
        // new cid for the next input.
        if (endFlag) {
            synchronized(activeResponseCids) {
                activeResponseCids.add(currentInputCid!!)
            }
            beginSend()
        }

        return true
    }

    /**
     * JSON is built inside the lock as well, so the send order matches the order in which calls
     * took the lock.
     */
    private fun sendEvent(event: Map<String, Any>) {
        synchronized(sendLock) {
            val json = JsonUtils.toJson(event)
            log(LogLevel.DEBUG, "Send: $json")
            webSocket?.send(json)
        }
    }

    /**
     * Adding the same listener twice keeps both entries, and it is then called twice per event.
     */
    fun on(event: String, listener: EventListener) {
        synchronized(eventListeners) {
            eventListeners.getOrPut(event) { mutableListOf() }.add(listener)
        }
    }

    /**
     * With a listener, removes one matching entry and drops the name once its list is empty; with
     * null, removes every listener for the name.
     */
    fun off(event: String, listener: EventListener? = null) {
        synchronized(eventListeners) {
            val listeners = eventListeners[event] ?: return
            if (listener != null) {
                listeners.remove(listener)
                if (listeners.isEmpty()) {
                    eventListeners.remove(event)
                }
            } else {
                eventListeners.remove(event)
            }
        }
    }

    /**
     * A null name clears all events.
     */
    fun removeAllListeners(event: String? = null) {
        synchronized(eventListeners) {
            if (event != null) {
                eventListeners.remove(event)
            } else {
                eventListeners.clear()
            }
        }
    }

    /**
     * The list is copied under the lock, then run later on the main thread; a listener added after
     * the copy misses this event, and an exception in one listener is logged without stopping the
     * rest.
     */
    private fun emitEvent(event: String, vararg args: Any?) {
        val listeners = synchronized(eventListeners) {
            eventListeners[event]?.toList() ?: emptyList()
        }

        mainHandler.post {
            listeners.forEach { listener ->
                try {
                    listener.onEvent(*args)
                } catch (e: Exception) {
                    log(LogLevel.ERROR, "Error in event listener for $event: ${e.message}")
                }
            }
        }
    }

    /**
     * A parse giving null is ignored; any exception from parsing or from a handler is caught here
     * and logged under the same message, dropping that message.
     */
    private fun handleMessage(text: String) {
        try {
            val data = JsonUtils.fromJson(text) ?: return
            handleEvent(data)
        } catch (e: Exception) {
            log(LogLevel.WARN, "Invalid JSON message: $text, error: ${e.message}")
        }
    }

    /**
     * Messages without a string type are ignored, and unknown types are only logged at DEBUG.
     */
    private fun handleEvent(data: Map<String, Any?>) {
        val type = data["type"] as? String ?: return
        when (type) {
            "session.created" -> handleSessionCreated(data)
            "session.configed" -> handleSessionConfiged(data)
            "session.error" -> handleSessionError(data)
            "pong" -> emitEvent("pong")
            "stt.result" -> handleSTTResult(data)
            "nlu.answer" -> handleNLUAnswer(data)
            "nlu.tool_selection" -> handleNLUToolSelection(data)
            "nlu.tool_execution" -> handleNLUToolExecution(data)
            "nlu.postprocess" -> handleNLUPostProcess(data)
            "nlu.rag_retrieval" -> handleNLURagRetrieval(data)
            "nlu.trace" -> handleNLUTrace(data)
            "tts.audio" -> handleTTSAudio(data)
            "welcome.answer" -> handleWelcomeAnswer(data)
            "welcome.audio" -> handleWelcomeAudio(data)
            "event.interrupted" -> handleInterrupted(data)
            "event.user_speech_started" -> handleUserSpeechStarted(data)
            "event.user_speech_stopped" -> handleUserSpeechStopped(data)
            "event.cid_end" -> handleCidEnd(data)
            "event.idle_timeout" -> handleIdleTimeout(data)
            "event.stt_revocation" -> handleSTTRevocation(data)
            else -> log(LogLevel.DEBUG, "Unhandled event type: $type")
        }
    }

    /**
     * sid becomes null if the message lacks one; connectedAt is refreshed on every session,
     * resumed ones included.
     */
    private fun handleSessionCreated(data: Map<String, Any?>) {
        sid = data["sid"] as? String
        currentConnectionInfo = currentConnectionInfo.copy(connectedAt = System.currentTimeMillis())

        // A session resumed by the reconnect chain starts the heartbeat again. The check comes
        // before the chain's callback is posted, since that callback clears reconnectTask.
        if (reconnectTask != null && sid != null) {
            startHeartbeat()
        }

        sessionCreatedCallback?.let { callback ->
            mainHandler.post { callback.onSuccess() }
            sessionCreatedCallback = null
        }

        emitEvent("session.created", sid)
    }

    /**
     * A reply without a sid keeps the old one, and a reply with nothing pending keeps the old
     * config. startHeartbeat returns early if one is already running.
     */
    private fun handleSessionConfiged(data: Map<String, Any?>) {
        sid = data["sid"] as? String ?: sid
        config = pendingConfig ?: config
        pendingConfig = null

        sessionConfigedCallback?.let { callback ->
            mainHandler.post { callback.onSuccess() }
            sessionConfigedCallback = null
        }

        startHeartbeat()
        emitEvent("session.configed", sid, config)
    }

    /**
     * A session.error without an error object is ignored entirely. Otherwise both waiting
     * callbacks fail with the same error and reconnecting is turned off for good.
     */
    private fun handleSessionError(data: Map<String, Any?>) {
        val errorData = data["error"] as? Map<String, Any?> ?: return

        val error = AIChainError(
            sid = errorData["sid"] as? String,
            cid = errorData["cid"] as? String,
            code = (errorData["code"] as? Number)?.toInt() ?: 0,
            message = errorData["message"] as? String ?: "Unknown error"
        )

        currentConnectionInfo = currentConnectionInfo.copy(lastError = error)

        sessionCreatedCallback?.let { callback ->
            mainHandler.post { callback.onError(error) }
            sessionCreatedCallback = null
        }

        sessionConfigedCallback?.let { callback ->
            mainHandler.post { callback.onError(error) }
            sessionConfigedCallback = null
        }

        pendingConfig = null

        // Setting autoReconnect to false below also matters: a chain callback's onError posted
        // above still runs and schedules one more try, which then finds reconnecting off and ends
        // the chain.
        if (state == ConnectionState.RECONNECTING) {
            reconnectTask?.let { mainHandler.removeCallbacks(it) }
            reconnectTask = null
        }

        autoReconnect = false
        state = ConnectionState.DISCONNECTED

        emitEvent("session.error", error)
    }

    /**
     * Needs a cid and a data object; index comes from inside data and last defaults to false.
     * EventBufferManager decides when the emit lambda runs for this index and last flag.
     */
    private fun handleSTTResult(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return
        val last = data["last"] as? Boolean ?: false
        val index = (resultData["index"] as? Number)?.toInt() ?: 0

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val positionData = resultData["position"] as? Map<String, Any?>
        // Position stays null when the message has none; a position object missing start or end
        // gets 0 for that side.
        val position = positionData?.let {
            ReplacePosition(
                (it["start"] as? Number)?.toInt() ?: 0,
                (it["end"] as? Number)?.toInt() ?: 0
            )
        }

        val result = STTAnswerResult(
            text = resultData["text"] as? String ?: "",
            action = resultData["action"] as? String ?: "",
            position = position,
            index = index
        )

        eventBufferManager.processEvent("stt.result", cid, result, last, index) { c, r, l ->
            emitEvent("stt.result", c, r, l)
        }
    }

    /**
     * Same path as stt.result; answerSource stays null when absent, while answer defaults to an
     * empty string.
     */
    private fun handleNLUAnswer(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return
        val last = data["last"] as? Boolean ?: false
        val index = (resultData["index"] as? Number)?.toInt() ?: 0

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val result = NLUAnswerResult(
            answer = resultData["answer"] as? String ?: "",
            index = index,
            answerSource = resultData["answerSource"] as? String
        )

        eventBufferManager.processEvent("nlu.answer", cid, result, last, index) { c, r, l ->
            emitEvent("nlu.answer", c, r, l)
        }
    }

    /**
     * toolArgs arrives as a JSON string inside data and is parsed into a map; a null, blank or
     * unparsable string gives an empty map. Unlike answers, this is emitted at once without
     * buffering.
     */
    private fun handleNLUToolSelection(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val toolArgsJson = resultData["toolArgs"] as String?
        val toolArgs = if (!toolArgsJson.isNullOrBlank()) {
            JsonUtils.fromJson(toolArgsJson) ?: emptyMap()
        } else {
            emptyMap()
        }

        val result = NLUToolSelectionResult(
            tool = resultData["tool"] as? String ?: "",
            toolArgs = toolArgs,
            toolSelectedDuration = (resultData["toolSelectedDuration"] as? Number)?.toLong() ?: 0L
        )

        emitEvent("nlu.tool_selection", cid, result)
    }

    /**
     * customData is passed through as whatever type the parser produced; a missing duration gives
     * 0.
     */
    private fun handleNLUToolExecution(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val result = NLUToolExecutionResult(
            tool = resultData["tool"] as? String ?: "",
            result = resultData["result"] as? String ?: "",
            customData = resultData["customData"],
            executionDuration = (resultData["executionDuration"] as? Number)?.toLong() ?: 0L
        )

        emitEvent("nlu.tool_execution", cid, result)
    }

    private fun handleNLUPostProcess(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val result = NLUPostProcessResult(
            content = resultData["content"] as? String ?: "",
            originalAnswerSource = resultData["originalAnswerSource"] as? String,
            customData = resultData["customData"]
        )

        emitEvent("nlu.postprocess", cid, result)
    }

    /**
     * A missing docSource list gives an empty list and missing document fields get empty text or
     * 0; retrievalDuration stays null when absent instead of 0.
     */
    private fun handleNLURagRetrieval(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val docSource = (resultData["docSource"] as? List<Map<String, Any?>>)?.map { doc ->
            DocSource(
                docId = doc["docId"] as? String ?: "",
                title = doc["title"] as? String ?: "",
                score = (doc["score"] as? Number)?.toFloat() ?: 0f,
                content = doc["content"] as? String ?: ""
            )
        } ?: emptyList()

        val result = NLURAGRetrievalResult(
            docSource = docSource,
            retrievalDuration = (resultData["retrievalDuration"] as? Number)?.toLong()
        )

        emitEvent("nlu.rag_retrieval", cid, result)
    }

    /**
     * extend defaults to an empty map and otherParam is passed through as parsed.
     */
    private fun handleNLUTrace(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val result = NLUTraceResult(
            nluTimeConsuming = (resultData["nluTimeConsuming"] as? Number)?.toLong() ?: 0L,
            extend = resultData["extend"] as? Map<String, Any> ?: emptyMap(),
            otherParam = resultData["otherParam"]
        )

        emitEvent("nlu.trace", cid, result)
    }

    /**
     * Unlike stt.result, the audio is a string directly under data, and index and last sit at the
     * top level of the message.
     */
    private fun handleTTSAudio(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val audioData = data["data"] as? String ?: return
        val last = data["last"] as? Boolean ?: false
        val index = (data["index"] as? Number)?.toInt() ?: 0
        val audioEncoding = data["audioEncoding"] as? String

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val result = TTSAudioResult(
            data = audioData,
            index = index,
            audioEncoding = audioEncoding
        )

        eventBufferManager.processEvent("tts.audio", cid, result, last, index) { c, r, l ->
            emitEvent("tts.audio", c, r, l)
        }
    }

    /**
     * answerSource defaults to "welcome" when the server leaves it out.
     */
    private fun handleWelcomeAnswer(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val result = WelcomeAnswerResult(
            answer = resultData["answer"] as? String ?: "",
            answerSource = resultData["answerSource"] as? String ?: "welcome"
        )

        emitEvent("welcome.answer", cid, result)
    }

    /**
     * index is not stored in the result; it is only given to EventBufferManager along with last.
     */
    private fun handleWelcomeAudio(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val audioData = data["data"] as? String ?: return
        val audioEncoding = data["audioEncoding"] as? String
        val index = (data["index"] as? Number)?.toInt() ?: 0
        val last = data["last"] as? Boolean ?: false

        synchronized(activeResponseCids) { activeResponseCids.add(cid) }

        val result = WelcomeAudioResult(
            data = audioData,
            audioEncoding = audioEncoding
        )

        eventBufferManager.processEvent("welcome.audio", cid, result, last, index) { c, r, l ->
            emitEvent("welcome.audio", c, r, l)
        }
    }

    /**
     * The interrupted cid leaves the active set, so a later cancel() does not send response.cancel
     * for it.
     */
    private fun handleInterrupted(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return

        synchronized(activeResponseCids) { activeResponseCids.remove(cid) }
        emitEvent("event.interrupted", cid)
    }

    /**
     * Only forwarded to listeners; no state changes.
     */
    private fun handleUserSpeechStarted(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        emitEvent("event.user_speech_started", cid)
    }

    /**
     * In full_duplex mode the server's end of speech on the current cid closes that turn on this
     * side, exactly as a send with endFlag true does; other cids are only forwarded.
     */
    private fun handleUserSpeechStopped(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return

        if (config?.mode == "full_duplex" && currentInputCid == cid) {
            synchronized(activeResponseCids) { activeResponseCids.add(currentInputCid!!) }
            beginSend()
        }

        emitEvent("event.user_speech_stopped", cid)
    }

    /**
     * Without a data object the whole message is dropped, including the removal from the active
     * set and the buffer clearing below.
     */
    private fun handleCidEnd(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val statsData = data["data"] as? Map<String, Any?> ?: return

        val stats = CidEndStats(
            totalDuration = (statsData["totalDuration"] as? Number)?.toLong() ?: 0L,
            sttDuration = (statsData["sttDuration"] as? Number)?.toLong() ?: 0L,
            nluDuration = (statsData["nluDuration"] as? Number)?.toLong() ?: 0L,
            ttsDuration = (statsData["ttsDuration"] as? Number)?.toLong() ?: 0L,
            totalTimeConsuming = (statsData["totalTimeConsuming"] as? Number)?.toLong()
        )

        synchronized(activeResponseCids) { activeResponseCids.remove(cid) }
        eventBufferManager.clearBuffer(cid)

        emitEvent("event.cid_end", cid, stats)
    }

    /**
     * Ends the session like disconnect(): CLOSED stops any reconnect chain or retry, timers are
     * removed and the socket is released, so its onClosed returns early. Listeners get
     * event.idle_timeout and then close.
     */
    private fun handleIdleTimeout(data: Map<String, Any?>) {
        val sid = data["sid"] as? String
        val reason = data["reason"] as? String ?: ""

        state = ConnectionState.CLOSED
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null

        eventBufferManager.clearAllBuffersImmediate()
        synchronized(activeResponseCids) { activeResponseCids.clear() }

        webSocket?.close(1000, "idle timeout")
        webSocket = null

        val event = IdleTimeoutEvent(sid = sid, reason = reason)
        emitEvent("event.idle_timeout", event)
        emitEvent("close", 1000, "idle timeout")
    }

    /**
     * source is null when absent; the cid is forwarded without touching the active set or the
     * buffers.
     */
    private fun handleSTTRevocation(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val source = data["source"] as? String
        emitEvent("event.stt_revocation", cid, source)
    }
}
