/*
 * Attaches JSON metadata to a builder, either as a ready JsonObject or as a string that is parsed
 * first. The static getter reads it back from a request, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

interface MetadataRequestField<T> : Builder {
    companion object GETTER {
        const val METADATA_REQUEST_FIELD: String = "metadata"

        @JvmStatic
        fun metadata(request: Request): JsonObject? {
            return request.opt<JsonObject?>(METADATA_REQUEST_FIELD, null)
        }
    }

    fun metadata(metadata: JsonObject): T {
        this.fields[METADATA_REQUEST_FIELD] = metadata
        return this as T
    }

    /**
     * Non-empty text must parse to a JSON object. For example, "[1,2]" parses but fails the cast.
     * That failure, like a syntax error, is rethrown as IllegalArgumentException with the cause
     * kept.
     */
    fun metadata(metadata: String): T {
        return if (metadata.isNotEmpty()) {
            val jsonMetadata = try {
                Json.Default.parseToJsonElement(metadata) as JsonObject
            } catch (ex: Throwable) {
                throw IllegalArgumentException(
                    "The provided metadata string is not a valid JSON object.", ex
                )
            }
            this.metadata(jsonMetadata)
        } else {
            // An empty string stands for empty metadata
            this.metadata(JsonObject(emptyMap()))
        }
    }
}
