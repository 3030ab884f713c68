package asia.aijh.dispatch

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Runs the paused main Looper, waiting for OkHttp's threads between runs, until [condition] holds. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within 5 s" }
        Thread.sleep(5)
    }
}

/** Records the arguments of every emission of the given events, in order. */
class Recorder(client: AIChainClient, vararg events: String) {
    val seen: MutableList<Pair<String, List<Any?>>> = CopyOnWriteArrayList()

    init {
        events.forEach { name ->
            client.on(name, object : EventListener {
                override fun onEvent(vararg args: Any?) {
                    seen.add(name to args.toList())
                }
            })
        }
    }

    fun of(event: String): List<List<Any?>> = seen.filter { it.first == event }.map { it.second }
}

/** Records how a connect or setConfig ended. */
class Outcome : ConnectionCallback, ConfigCallback {
    @Volatile var succeeded = false
    @Volatile var error: AIChainError? = null

    override fun onSuccess() {
        succeeded = true
    }

    override fun onError(error: AIChainError) {
        this.error = error
    }
}
