/*
 * Converts between Kotlin objects, JSON strings and String-keyed maps using Moshi, and strips null
 * values from nested maps. toMap serializes to JSON and parses that back as a map, so any object
 * comes out as plain maps, lists, strings, booleans and numbers, with numbers read as Double.
 */
package asia.aijh.dispatch.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

internal object JsonUtils {
    
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    
    /**
     * The parameterized type is built explicitly because generic arguments are erased at runtime.
     */
    private val mapAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter<Map<String, Any>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    
    @Suppress("UNCHECKED_CAST")
    fun toJson(obj: Any): String {
        // Maps go through the map adapter; anything else gets an adapter for its runtime class,
        // which KotlinJsonAdapterFactory fills by reflection over the class's properties.
        return if (obj is Map<*, *>) {
            mapAdapter.toJson(obj as Map<String, Any>)
        } else {
            moshi.adapter(obj.javaClass).toJson(obj)
        }
    }
    
    fun fromJson(json: String): Map<String, Any>? {
        return mapAdapter.fromJson(json)
    }
    
    fun toMap(obj: Any): Map<String, Any> {
        val json = toJson(obj)
        // A JSON literal null parses to null, which becomes an empty map here.
        return fromJson(json) ?: emptyMap()
    }
    
    fun cleanNulls(map: Map<String, Any?>): Map<String, Any> {
        // Drops null entries, recurses into nested maps and into maps inside lists, and removes
        // null list items; lists nested directly in lists are kept unchanged. Example:
        // {"a":null,"b":[null,{"c":null}]} becomes {"b":[{}]}.
        return map.entries.mapNotNull { (key, value) ->
            when (value) {
                null -> null
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    key to cleanNulls(value as Map<String, Any?>)
                }
                is List<*> -> {
                    val cleanedList = value.mapNotNull { item ->
                        @Suppress("UNCHECKED_CAST")
                        when (item) {
                            null -> null
                            is Map<*, *> -> cleanNulls(item as Map<String, Any?>)
                            else -> item
                        }
                    }
                    key to cleanedList
                }
                else -> key to value
            }
        }.toMap()
    }
}
