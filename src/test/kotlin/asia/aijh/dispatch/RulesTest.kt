/*
 * Checks the rules that need no service, under Robolectric so Log writes land in ShadowLog. These
 * are the Builder's required fields, log filtering by level, the null-free map form of
 * SessionConfig, and EventBufferManager's ordering of each stream.
 */
package asia.aijh.dispatch

import android.util.Log
import asia.aijh.dispatch.internal.EventBufferManager
import asia.aijh.dispatch.internal.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The rules the jobs rest on that need no service. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun buildRejectsAMissingOrBlankRequiredFieldByName() {
        // There are eight cases. Each leaves one field unset or blank, sets the other three to
        // "x", and expects an IllegalArgumentException whose message starts with that field's
        // name.
        val fields = listOf("appId", "appKey", "host", "sn")
        for (field in fields) {
            for (value in listOf(null, " ")) {
                val builder = AIChainClient.Builder()
                fields.filter { it != field }.forEach { set(builder, it, "x") }
                if (value != null) set(builder, field, value)
                val error = assertThrows(IllegalArgumentException::class.java) { builder.build() }
                assertTrue(error.message!!, error.message!!.startsWith(field))
            }
        }
    }

    private fun set(builder: AIChainClient.Builder, field: String, value: String) {
        when (field) {
            "appId" -> builder.appId(value)
            "appKey" -> builder.appKey(value)
            "host" -> builder.host(value)
            else -> builder.sn(value)
        }
    }

    @Test
    fun logsOnlyAtOrAboveTheBuildersLevel() {
        // Nothing connects, so host "h" is never dialled.
        val client = AIChainClient.Builder().appId("a").appKey("k").host("h").sn("s").logLevel(LogLevel.WARN).build()
        client.log(LogLevel.INFO, "quiet")
        client.log(LogLevel.WARN, "warned")
        client.log(LogLevel.ERROR, "failed")
        assertEquals(
            listOf(Log.WARN to "warned", Log.ERROR to "failed"),
            ShadowLog.getLogsForTag("AIChainClient").map { it.type to it.msg }
        )
    }

    @Test
    fun sessionConfigBecomesAMapWithoutNullsAtAnyDepth() {
        val config = SessionConfig(
            mode = "half_duplex",
            stt = STTConfig(language = "zh", hotWords = listOf(HotWord("aijh", 1.5f)), vad = VadConfig(enable = true)),
            tts = TTSConfig(voices = mapOf("main" to VoiceConfig(voiceId = "v1", audioConfig = VoiceAudioConfig(sampleRate = 16000))))
        )
        // The Float 1.5 and Int 16000 are expected as Doubles, so toMap's numbers come out as
        // Double.
        val expected = mapOf(
            "mode" to "half_duplex",
            "stt" to mapOf(
                "language" to "zh",
                "hotWords" to listOf(mapOf("word" to "aijh", "weight" to 1.5)),
                "vad" to mapOf("enable" to true)
            ),
            "tts" to mapOf("voices" to mapOf("main" to mapOf("voiceId" to "v1", "audioConfig" to mapOf("sampleRate" to 16000.0))))
        )
        assertEquals(expected, JsonUtils.cleanNulls(JsonUtils.toMap(config)))
        val withNulls = mapOf("a" to null, "b" to listOf(null, mapOf("c" to null, "d" to 1)), "e" to mapOf("f" to null))
        // Null list elements and null values go. A map left empty stays as an empty map.
        assertEquals(mapOf("b" to listOf(mapOf("d" to 1)), "e" to emptyMap<String, Any>()), JsonUtils.cleanNulls(withNulls))
    }

    @Test
    fun bufferEmitsEachStreamInIndexOrder() {
        val emitted = mutableListOf<Triple<String, Any, Boolean>>()
        val buffer = EventBufferManager(60000L)
        fun offer(index: Int, cid: String = "c1", type: String = "nlu.answer", last: Boolean = false) =
            buffer.processEvent(type, cid, "$type#$index", last, index) { c, r, l -> emitted.add(Triple(c, r, l)) }

        // Early ones wait for the gap, then come out in order.
        offer(2, last = true)
        offer(1)
        assertTrue(emitted.isEmpty())
        // 0 fills the gap and releases 1, then 2 with last true.
        offer(0)
        assertEquals(listOf(0, 1, 2).map { Triple("c1", "nlu.answer#$it", it == 2) }, emitted)

        // Late and repeated ones are dropped; other streams and cids count from 0 on their own.
        emitted.clear()
        // 1 and 2 are at or behind the last emitted index, 2, so both are dropped.
        offer(1)
        offer(2)
        offer(0, type = "tts.audio")
        offer(0, cid = "c2")
        assertEquals(listOf(Triple("c1", "tts.audio#0", false), Triple("c2", "nlu.answer#0", false)), emitted)

        // Ten waiting skip the missing indices.
        emitted.clear()
        (5..13).forEach { offer(it) }
        assertTrue(emitted.isEmpty())
        // The next index due is 3, and 5 to 13 make nine waiting. 14 is the tenth, so 3 and 4 are
        // skipped and 5 to 14 come out.
        offer(14)
        assertEquals((5..14).map { "nlu.answer#$it" }, emitted.map { it.second })
    }
}
