/*
 * Helpers that build cid strings, produce a time-based SHA-256 checksum, and wrap Android Base64
 * encoding and decoding.
 */
package asia.aijh.dispatch.internal

import android.util.Base64
import java.security.MessageDigest
import java.util.UUID

internal object Utils {
    
    fun buildCid(appId: String): String {
        val uuid = UUID.randomUUID().toString().replace("-", "")
        // Example: appId "demo" yields "demo_" followed by 32 hex characters.
        return "${appId}_$uuid"
    }
    
    fun generateChecksum(appKey: String): Pair<String, Long> {
        // Whole seconds; the time is returned with the checksum so the same hash can be recomputed
        // from it.
        val curtime = System.currentTimeMillis() / 1000
        val raw = "$appKey$curtime"
        val checksum = sha256(raw)
        return Pair(checksum, curtime)
    }
    
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }
    
    fun encodeBase64(data: ByteArray): String {
        // NO_WRAP keeps the output on a single line without line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }
    
    fun decodeBase64(data: String): ByteArray {
        return Base64.decode(data, Base64.NO_WRAP)
    }
}
